/*
 * Shows the company announcements in a pull-to-refresh list that loads ten items per request.
 * Pulling down sends an empty min_id, and the reply replaces listdata. Pulling up sends the last
 * loaded item's announce_id as min_id, and the reply is appended. listdata is shared by the
 * adapter, the click handler and the network callback: the callback replaces or extends it, then
 * notifies the adapter, so the list always draws the current field. Tapping a row opens
 * NoticeDetialAct with that bean. Users allowed to create announcements get a compose button, and
 * a successful publish makes the list reload.
 */
package cn.com.pelrovio.projectk.act.notice;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Noticeslist_bean;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.DateTools;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeAct extends BaseActivity {

	PullToRefreshListView noticeList;
	NoticelistAddapter addapter;
	private List<Noticeslist_bean> listdata = new ArrayList<Noticeslist_bean>();
	AQuery aq;
	ImageView back;

	private static final int SUB_ID_NOTICE = 15;
	private static final int APP_ID_NOTICE = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.notice);
		super.onCreate(savedInstanceState);
		setTitle(R.string.main_center_notice);
		// The compose button is added only when the user's announce_create flag equals 1; other
		// users never see it.
		if (GlobalVar.UserInfo.announce_create == 1) {
			setRightButtonListener(R.drawable.icon_xie_xml,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(),
									Notice_New.class);
							// The result comes back in onActivityResult, which ignores the request
							// code and reloads on any RESULT_OK.
							startActivityForResult(i, 1);
						}
					});

		}
		aq = new AQuery(this);
		noticeList = (PullToRefreshListView) findViewById(R.id.notice_listview);
		noticeList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						 // An empty min_id marks a first-page load, so the callback replaces
						 // listdata instead of appending to it.
						 getNoitifies("");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// With nothing loaded there is no cursor to continue from, so no request
						// is sent; the mode is then pull-from-start only, so this pull-up branch
						// is not offered anyway.
						if (listdata.size() > 0) {
							getNoitifies(listdata.get(listdata.size() - 1)
									.getAnnounce_id());
						}
					}

				});
		// Putting the list into the refreshing state calls the pull-down listener, which performs
		// the first load.
		noticeList.setRefreshing();
		noticeList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent();
						// Positions are shifted by one because the refresh header occupies
						// position 0; row 1 maps to listdata index 0.
						i.putExtra("NoticeBean", (Serializable) listdata
								.get(position - 1));
						i.setClass(getBaseContext(), NoticeDetialAct.class);
						startActivity(i);
					}

				});
		// The adapter reads the listdata field on every call, so the callback's replacement list
		// is shown once notifyDataSetChanged runs.
		addapter = new NoticelistAddapter();
		noticeList.setAdapter(addapter);
		// Opening the list dismisses any pending announcement notification.
		NotificationUtil.getInstance(this).clearGongGaoNotification();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			noticeList.setRefreshing();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class NoticelistAddapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listdata.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position, not the bean, so code that needs the item must index
			// listdata directly, as the click handler does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as is, and every text field is overwritten below, so
			// no stale values remain.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.notice_item,
						null);
			}
			Noticeslist_bean in = listdata.get(position);
			TextView createTitle = (TextView) convertView
					.findViewById(R.id.username);
			TextView create_time = (TextView) convertView
					.findViewById(R.id.time_content);
			TextView sendMember = (TextView) convertView
					.findViewById(R.id.content);
			createTitle.setText(in.getTitle());
			sendMember.setText(getString(R.string.notice_publisher) + ":"
					+ in.getMember_id_info().getMember_name());

			String datestr = in.getCreate_date();
			/**
			 * 当前时间
			 */
			DateTime currentDate = new DateTime(
					DateTools.getCurrentDateTime());
			/**
			 * 公告发布时间
			 */
			DateTime myDate = new DateTime(datestr);
			// Posts from the same year under three days old get a relative label, and older ones
			// get the date only. For example, at day 100 14:05, a post from day 98 9:30 shows "前天
			// 9:30", one from 14:02 the same day shows "3分钟前", and one from 12:50 shows "2小时前".
			if (currentDate.getYear().equals(myDate.getYear())
					&& (currentDate.getDayOfYear() - myDate.getDayOfYear()) < 3) {
				if (currentDate.getDayOfYear() - myDate.getDayOfYear() == 2) {
					create_time.setText("前天" + " " + myDate.getHour() + ":"
							+ myDate.getMinute());
				} else if ((currentDate.getDayOfYear() - myDate.getDayOfYear()) == 1) {
					create_time.setText("昨天" + " " + myDate.getHour() + ":"
							+ myDate.getMinute());
				} else if ((currentDate.getDayOfYear() - myDate.getDayOfYear()) == 0) {
					// Within the same hour the label counts minutes; otherwise it counts whole
					// hours by subtracting hour fields only.
					if (currentDate.getHour().equals(myDate.getHour())) {
						create_time.setText((currentDate.getMinute() - myDate
								.getMinute()) + "分钟前");
					} else {
						create_time.setText((currentDate.getHour() - myDate
								.getHour()) + "小时前");
					}
				}
			} else {
				// The text before the first space of create_date, i.e. its date part, is kept.
				create_time.setText(datestr.substring(0, datestr.indexOf(" ")));
			}
			return convertView;
		}
	}

	/**
	 * max_id is always sent empty and min_id acts as the paging cursor. An empty value requests
	 * the newest page.
	 */
	private void getNoitifies(String min_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("n", "10");
		params.put("max_id", "");
		params.put("min_id", min_id);

		aq.ajax("https://www.attendance.example/api/announce/lists", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
							AjaxStatus status) {
						// The refresh indicator is stopped first, so it ends whether the request
						// fails, returns an error code, or succeeds.
						noticeList.onRefreshComplete();

						// A null body means the request failed. A failure background is shown and
						// the list is limited to pull-down, so the user can only retry from the
						// start.
						if (object_str == null) {
							noticeList
									.setFailureLoadBg(R.drawable.pub_connectfailed,
											"网络加载失败,请尝试刷新!");
							noticeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

						} else {
							Log.i("====ANNOUCE_LIST===", object_str.toString());

							try {
								JSONObject jsonobj;
								try {
									// If parsing fails, the first character is dropped and parsing
									// is retried. A second failure ends in the JSONException
									// handler, which only logs it.
									jsonobj = new JSONObject(object_str);
								} catch (JSONException e) {
									jsonobj = new JSONObject(
											object_str.substring(1));

								}

								// On a non-zero code the server message for that code is shown,
								// and the method returns before the list, its mode and the adapter
								// are touched.
								if (jsonobj.getInt("code") != 0) {
									ShowServiceMessage.Show(
											NoticeAct.this.getActivity(),
											String.valueOf(jsonobj
													.getInt("code")));
									return;
								}
								Gson gson = new Gson();
								if (min_id.equals("")) {
									listdata = gson
											.fromJson(
													jsonobj.getString("data"),
													new TypeToken<List<Noticeslist_bean>>() {
													}.getType());   
								} else {
									if (listdata != null) {
										List<Noticeslist_bean> moredata = gson
												.fromJson(
														jsonobj.getString("data"),
														new TypeToken<List<Noticeslist_bean>>() {
														}.getType());
										// The new page is appended in server order after the
										// existing items, so the last element remains the cursor
										// for the next pull-up.
										for (Noticeslist_bean in : moredata) {
											listdata.add(in);
										}
										if (moredata.size() == 0) {
											Toast.makeText(getActivity(),
													"没有更多数据!", Toast.LENGTH_SHORT)
													.show();
										}
									}

								}
								// Both pull directions are enabled after a successful load, then
								// narrowed back to pull-down only when the list is empty, because
								// pull-up needs an item to page from.
								noticeList.setMode(PullToRefreshBase.Mode.BOTH);
								if (listdata.size() == 0) {
									noticeList.setFailureLoadBg(
											R.drawable.pub_fauseload_icon,
											"没有更多数据");
									noticeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

								}

								addapter.notifyDataSetChanged();

							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

					}
				});

	}

}
