/*
 * Fetches one member's profile from the server and shows it as a two-column "name: value" list. It
 * also keeps the password that comes back with the profile in a static field that other screens
 * read. The member id travels through the fragment arguments and is read in onCreateView, and
 * getCardData then posts it with the login token. The AQuery callback hides the progress view and
 * fills the ListView. Profile_view_password is shared by every instance: the id constructor resets
 * it to "" and it is set again only after a successful parse.
 */
package cn.com.pelrovio.projectk.act.person.personelmanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人事卡片: 成员档案的 "项目: 内容" 列表, 同时取得查看工资变动的密码
 */
@SuppressLint("ValidFragment")
public class PersonelCardFrag extends Fragment {
	/** 查看工资变动的密码(MD5), 卡片加载前为 "" */
	public static String Profile_view_password = "";
	private View mRootView;
	private String member_id;
	AQuery mAq;

	public PersonelCardFrag() {
	}

	/**
	 * The id goes into the arguments so that a fragment rebuilt through the empty constructor
	 * still finds it. Clearing the shared password here keeps the previous member's value from
	 * being read while this card loads.
	 */
	public PersonelCardFrag(String member_id) {
		Bundle args = new Bundle();
		args.putString("member_id", member_id);
		setArguments(args);
		Profile_view_password = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Precondition: arguments were set, as the one-argument constructor does; otherwise
		// getArguments() returns null.
		member_id = getArguments().getString("member_id");
		mRootView = inflater.inflate(R.layout.personel_frag_card, null);
		// Bound to the root view, so mAq.id(...) finds views inside this fragment's layout, such
		// as the progress view and the list.
		mAq = new AQuery(mRootView);
		getCardData();
		return mRootView;
	}

	private void getCardData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("version", "21");
		params.put("view_member_id", member_id);
		mAq.ajax("https://www.hr-service.example/api/hr/profile", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String str, AjaxStatus status) {
				mAq.id(R.id.progress).visibility(View.GONE);
				// A null body means the request itself failed; the progress view has already been
				// hidden, so the card stays empty.
				if (null == str) {
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}
				// Removes any byte order mark, which JSONObject would otherwise reject as the
				// first character of the text.
				str = str.replace("\ufeff", "");
				try {
					JSONObject jobjet = new JSONObject(str);
					// Any nonzero code is a server-side error; the code is handed to
					// ShowServiceMessage and nothing else changes.
					if (jobjet.getInt("code") != 0) {
						ShowServiceMessage.Show(getActivity(), jobjet.getString("code"));
						return;
					}
					JSONObject data = jobjet.getJSONObject("data");
					JSONArray jarrays = data.getJSONArray("profile");
					List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
					for (int i = 0; i < jarrays.length(); i++) {
						Map<String, String> row = new HashMap<String, String>();
						// The colon is added here, so an entry {"name":"部门","value":"研发"} shows as
						// "部门:" beside "研发".
						row.put("name", jarrays.getJSONObject(i).getString("name") + ":");
						row.put("value", jarrays.getJSONObject(i).getString("value"));
						rows.add(row);
					}
					((ListView) mRootView.findViewById(R.id.listview)).setAdapter(new SimpleAdapter(getActivity(),
							rows, R.layout.salarysheet_detailact_item, new String[] { "name", "value" }, new int[] {
									R.id.salary_list_item_key, R.id.salary_list_item_value }));
					// Read after the adapter is set, so if this key is absent the list still
					// shows, the JSONException is only logged and the password stays "".
					Profile_view_password = data.getString("profile_view_password");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
