package cn.com.pelrovio.projectk.act.clocking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.ClockingApply;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members' applications the user approves: a pull-to-refresh list reloaded after each decision.
 */
public abstract class ApprovalListFragment extends Fragment implements WaitMeApprovalListAdapter.SubmitCallBack,
		HaveBeenApprovalListAdapter.SubmitCallBack {
	ArrayList<ClockingApply> mApplies = new ArrayList<ClockingApply>();
	private String mUrl;
	private BaseAdapter mAdapter;
	private PullToRefreshListView mListView;
	private View mProgress;
	private View mNoData;

	ApprovalListFragment(String url) {
		mUrl = url;
	}

	abstract BaseAdapter newAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.extra_work_listview_layout, container, false);
		mListView = (PullToRefreshListView) view.findViewById(R.id.extra_work_listview);
		mProgress = view.findViewById(R.id.extra_work_listview_progress_wrapper);
		mNoData = view.findViewById(R.id.extra_work_listview_nodata);
		mAdapter = newAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				ApprovalListFragment.this.onRefresh();
			}
		});
		mProgress.setVisibility(View.VISIBLE);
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
				mProgress.setVisibility(View.GONE);
				mListView.onRefreshComplete();
				if (status.getCode() != 200 || object == null) {
					Toast.makeText(getActivity(), R.string.toast_servers_busy, Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject json;
					try {
						json = new JSONObject(object);
					} catch (JSONException e) {
						json = new JSONObject(object.substring(1));
					}
					if ("0".equals(json.getString("code"))) {
						ArrayList<ClockingApply> applies = ClockingApply.json2List(json.getString("data"));
						mApplies.clear();
						if (applies != null) {
							mApplies.addAll(applies);
						}
						mAdapter.notifyDataSetChanged();
						mNoData.setVisibility(mApplies.isEmpty() ? View.VISIBLE : View.GONE);
					} else {
						ShowServiceMessage.Show(getActivity(), json.getString("code"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
