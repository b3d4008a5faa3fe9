/*
 * Base for each page of the colleague picker. Pages either fill the shared members list or
 * override getSelectDatas, and callers ask getSelectDatas for what was picked. load sends a
 * request that carries the token, hides the page's progress view on any reply, and hands the
 * reply's data string to the page's OnData only when the reply code is 0. toMember converts a
 * Person into the SortModel that the picker returns.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Person;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择同事的一页：members中选中的成员即选择结果
 */
public abstract class SelectBaseFragment extends Fragment {

	/**
	 * Pages that use the default getSelectDatas keep their rows here, and a row counts as picked
	 * when its selected flag is set.
	 */
	protected ArrayList<SortModel> members = new ArrayList<SortModel>();

	public Collection<SortModel> getSelectDatas() {
		HashSet<SortModel> selected = new HashSet<SortModel>();
		for (SortModel member : members) {
			if (member.getIsSelected()) {
				selected.add(member);
			}
		}
		return selected;
	}

	/** Gets the reply's data when its code is 0. */
	protected interface OnData {
		void onData(String data) throws JSONException;
	}

	/** Asks url (with the token) for the page's list; the page's progress goes, a failed connection shows errorText. */
	protected void load(final View rootView, String url, HashMap<String, Object> params, final int errorText, final OnData onData) {
		// The token is put into the caller's map, so the map passed in is changed too.
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		new AQuery(getActivity()).ajax(url, params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// The progress view is hidden before any check, so it goes away on success and
				// failure alike. The root view must contain R.id.progress.
				rootView.findViewById(R.id.progress).setVisibility(View.GONE);
				// A status other than 200, or a missing body, shows errorText and stops.
				if (status.getCode() != 200 || json == null) {
					Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.getInt("code") == 0) {
						onData.onData(jsonObject.getString("data"));
					} else {
						// A non-zero code is passed as a string to ShowServiceMessage for the
						// user's message, and onData is not called.
						ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
					}
				} catch (JSONException e) {
					// A malformed reply, or a JSONException thrown by onData, is only printed, and
					// no toast is shown.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Copies only the id (as a string), the name and the avatar; the department and sort letter
	 * stay unset.
	 */
	protected static SortModel toMember(Person person) {
		SortModel member = new SortModel();
		member.setMember_id(String.valueOf(person.getMember_id()));
		member.setMember_name(person.getMember_name());
		member.setAvatar(person.getAvatar());
		return member;
	}
}
