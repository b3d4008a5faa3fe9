/*
 * Shows today's absence list: on view creation the fragment binds to its host activity, sets a
 * title from the current date, and requests the current leave list with the stored login token.
 * The asynchronous callback parses the JSON reply and then either switches the screen to its
 * no-data state or fills listDatas and attaches an Addapter. Addapter reads the same listDatas, so
 * each row shows the entry at its position: avatar, member name, leave type, and start and end
 * dates.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.util.DateTools;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤模块,今日缺勤名单
 */
public class TodayOutWorkList extends Fragment {
	/**
	 * The host must be a BaseClockingAct; the list and title views are looked up through the
	 * activity's view hierarchy, not through this fragment's view.
	 */
	private BaseClockingAct mClockingAct;
	View back;
	private AQuery mAQuery;
	ListView listview;
	TextView outWorkTile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout attributes are not resolved against the
		// container; the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.clocking_today, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: init_widget needs mClockingAct and getDatas needs mAQuery, and both are
		// set by initVariable.
		initVariable();
		init_widget();
		getDatas();
		String dateTime = DateTools.getCurrentDate();
		// Writes to the same text view that init_widget stores in outWorkTile; the title does not
		// wait for the request to finish.
		mAQuery.id(R.id.clocking_outworklist_text).text(dateTime + " 缺勤名单");
	}

	private void initVariable() {
		mClockingAct = (BaseClockingAct) getActivity();
		mAQuery = new AQuery(getActivity());
	}

	private void init_widget() {
		listview = (ListView) mClockingAct.findViewById(R.id.clocking_outworklist_list);
		outWorkTile = (TextView)mClockingAct.findViewById(R.id.clocking_outworklist_text);
	}

	private void getDatas() {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "https://www.attendance-api.example/api/attendence/leave/get_now_leave_list";
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		// Both values travel as request parameters with every load.
		params.put("source", "3");
		mAQuery.ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object_str, AjaxStatus status) {
				// The progress indicator is hidden on every outcome, before the reply is checked.
				mAQuery.id(R.id.pub_progress).visibility(View.GONE);
				// A null body means the request got no usable reply, so only a connection toast is
				// shown and the list is left as it was.
				if (object_str == null) {
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
				} else {
					Log.i("====ANNOUCE_LIST===", object_str.toString());
					JSONObject object;
					try {
						try {
							object = new JSONObject(object_str);
						} catch (JSONException e) {
							// retry without the leading character
							object = new JSONObject(object_str.substring(1));
						}
						// A non-zero code is passed to ShowServiceMessage as text, and the list is
						// swapped for the no-data view.
						if (object.getInt("code") != 0) {
							ShowServiceMessage.Show(getActivity(), object.getInt("code") + "");
							listview.setVisibility(View.GONE);
							mAQuery.id(R.id.nodata).getView().setVisibility(View.VISIBLE);
							mAQuery.id(R.id.listview_wrapper).getView().setVisibility(View.GONE);
						} else {
							Gson gson = new Gson();
							Type type = new TypeToken<List<OutWorkBean>>() {
							}.getType();
							// getString returns the array's JSON text, which Gson maps into
							// OutWorkBean fields by matching key names.
							List<OutWorkBean> listdata = gson.fromJson(object.getJSONObject("data").getString("today_leave_list"),type);
							// Clearing before addAll makes a repeated load replace the rows
							// instead of appending to them.
							listDatas.clear();
							listDatas.addAll(listdata);
							// An empty list gets the same no-data view as a server error code.
							if (listDatas.size() == 0) {
								listview.setVisibility(View.GONE);
								mAQuery.id(R.id.nodata).getView().setVisibility(View.VISIBLE);
								mAQuery.id(R.id.listview_wrapper).getView().setVisibility(View.GONE);
							} else {
								// A fresh adapter is set on each successful load; it reads
								// listDatas live rather than holding its own copy.
								listview.setAdapter(new Addapter());
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		});
	}

	/**
	 * Shared by the request callback, which writes it, and Addapter, which reads it by position.
	 */
	List<OutWorkBean> listDatas = new ArrayList<OutWorkBean>();

	class Addapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return listDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; entries carry no stable key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses a recycled row when one is given; a new AQuery is still bound to the row
				// on every call.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.clocking_outworklist_addapter, null);
			}
			OutWorkBean bean = listDatas.get(position);
			AQuery mAq = new AQuery(convertView);
			String avator = bean.getAvatar();
			// Relative avatar paths get the site root in front, while values starting with "http"
			// (https included) are used unchanged; for example "upload/a.png" becomes the root
			// followed by "upload/a.png".
			if (!bean.getAvatar().startsWith("http")) {
				avator = "http://www.attendance-api.example/" + bean.getAvatar();
			}
			// AQuery arguments: no memory cache, file cache on, target width 50, and the default
			// avatar drawable as fallback.
			mAq.id(R.id.clocking_outwork_adp_avator).image(avator, false, true, 50, R.drawable.user_default_avator);
			mAq.id(R.id.clocking_outwork_adp_name).text(bean.getMember_name());
			mAq.id(R.id.clocking_outwork_adp_categary).text(bean.getLeave_type_name());
			mAq.id(R.id.clocking_outwork_adp_time).text(bean.getAction_start_date());
			mAq.id(R.id.clocking_outwork_adp_backtime).text(bean.getAction_end_date());
			return convertView;
		}
	}

	/**
	 * Gson fills these fields from the reply by their exact key names; member_id is parsed but
	 * never shown.
	 */
	class OutWorkBean {
		String member_name;
		String avatar;
		int member_id;
		String leave_type_name;
		String action_end_date;
		String action_start_date;

		public String getMember_name() {
			return member_name;
		}

		public void setMember_name(String member_name) {
			this.member_name = member_name;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public int getMember_id() {
			return member_id;
		}

		public void setMember_id(int member_id) {
			this.member_id = member_id;
		}

		public String getLeave_type_name() {
			return leave_type_name;
		}

		public void setLeave_type_name(String leave_type_name) {
			this.leave_type_name = leave_type_name;
		}

		public String getAction_start_date() {
			return action_start_date;
		}

		public void setAction_start_date(String action_start_date) {
			this.action_start_date = action_start_date;
		}

		public String getAction_end_date() {
			return action_end_date;
		}

		public void setAction_end_date(String action_end_date) {
			this.action_end_date = action_end_date;
		}
	}

}
