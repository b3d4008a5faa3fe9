/*
 * Fetches one list of applications from the URL the subclass gives, using the token, and shows it
 * through the adapter the subclass builds. The first load starts with the view; a pull reloads.
 * The reply's data string is decoded into ClockingApply items that replace the previous contents
 * of mApplies.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.ClockingApply;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members' applications the user approves: a pull-to-refresh list reloaded after each decision.
 */
public abstract class ApprovalListFragment extends ExtraWorkListViewFragment implements
		ExtraWorkListViewFragment.OnListviewRefreshListener, WaitMeApprovalListAdapter.SubmitCallBack,
		HaveBeenApprovalListAdapter.SubmitCallBack {
	/**
	 * Handed to newAdapter and refilled in place by this class rather than replaced, so the
	 * adapter keeps the same list object.
	 */
	ArrayList<ClockingApply> mApplies = new ArrayList<ClockingApply>();
	private String mUrl;
	private BaseAdapter mAdapter;

	ApprovalListFragment(String url) {
		mUrl = url;
		// Registered at construction so the pull gesture always triggers onRefresh.
		setOnRefreshListener(this);
	}

	abstract BaseAdapter newAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Built here, not in the constructor, because subclasses pass getActivity(), which is only
		// set once the fragment is attached.
		mAdapter = newAdapter();
		getListView().setAdapter(mAdapter);
		showProgress();
		onRefresh();
		return view;
	}

	@Override
	public void onRefresh() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		new AQuery(getActivity()).ajax(mUrl, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// Both indicators end on every reply, failed or not, so the list never stays in a
				// loading state.
				hideProgress();
				setRefreshComplete();
				JSONObject json = ExtraWorkApply.parse(getActivity(), object, status);
				if (json == null) {
					return;
				}
				try {
					// A missing or non-string data key throws and leaves the previous items on
					// screen.
					ArrayList<ClockingApply> applies = ClockingApply.json2List(json.getString("data"));
					mApplies.clear();
					// A null decode still clears the list, which then shows the no-record view.
					if (applies != null) {
						mApplies.addAll(applies);
					}
					mAdapter.notifyDataSetChanged();
					if (mApplies.isEmpty()) {
						showNoRecord();
					} else {
						hideNoRecord();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
