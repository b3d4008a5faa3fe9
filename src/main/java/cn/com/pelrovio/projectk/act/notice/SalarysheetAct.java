/*
 * Lists salary slips fetched page by page from the wage index endpoint in a pull-to-refresh list,
 * and opens a tapped slip in SalarysheetDetialAct. Pulling down requests offset 0 and replaces
 * listdata. Pulling up requests an offset equal to the current row count and appends the new rows.
 * listdata is shared by the refresh callback, the adapter and the click handler.
 * currentSelectIndex links a tap to the later onActivityResult, which drops that row when the
 * detail screen reports success.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Salarysheet_bean;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalarysheetAct extends BaseActivity {

	AQuery aq;
	/**
	 * Passed as a pair to clearNotification at the end of onCreate, separately from the single-id
	 * clear of 9 at the start.
	 */
	private static final int APP_ID_NOTICE = 0;
	private static final int SUB_ID_NOTICE = 15;

	PullToRefreshListView noticeList;
	NoticelistAddapter addapter;
	/**
	 * Rows in display order. Its size is the next page's offset, so a row removed after a delete
	 * lowers the next offset by one.
	 */
	private List<Salarysheet_bean> listdata = new ArrayList<Salarysheet_bean>();
	/**
	 * Index into listdata of the row last opened, read back in onActivityResult.
	 */
	private int currentSelectIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.notice);
		super.onCreate(savedInstanceState);
		setTitle("工资条");

		aq = new AQuery(this);

		NotificationUtil.getInstance(this)
				.clearNotification(9);

		noticeList = (PullToRefreshListView) findViewById(R.id.notice_listview);

		noticeList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Offset 0 makes the callback clear listdata before adding rows, so a
						// pull-down replaces the whole list.
						getSalarysheetList(0);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: with 20 rows loaded the next request asks for offset 20. With
						// no rows there is nothing to continue from, so no request is sent.
						if (listdata.size() > 0)
							getSalarysheetList(listdata.size());
					}
				});

		noticeList.setRefreshing();

		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				Intent intent = new Intent();
				// The code treats position as one past the listdata index, hence the minus one.
				// The bean goes under "NoticeBean", the key the detail screen reads.
				intent.putExtra("NoticeBean",
						(Serializable) listdata.get(position - 1));
				currentSelectIndex = position - 1;
				intent.setClass(getBaseContext(), SalarysheetDetialAct.class);
				// The request code is not checked on return; any RESULT_OK reaches the removal in
				// onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		addapter = new NoticelistAddapter();
		noticeList.setAdapter(addapter);
		NotificationUtil.getInstance(this).clearNotification(APP_ID_NOTICE,
				SUB_ID_NOTICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen sets RESULT_OK only after its delete call answers code 0, so the
		// opened row is removed locally without refetching.
		if (resultCode == RESULT_OK) {
			listdata.remove(currentSelectIndex);
			addapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class NoticelistAddapter extends BaseAdapter {

		/* 返回当前显示的个数 */
		@Override
		public int getCount() {
			return listdata.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled row views are reused, and a new one is inflated only when none is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.notice_item, null);
			}

			Salarysheet_bean bean = listdata.get(position);
			TextView title = ((TextView) convertView
					.findViewById(R.id.username));
			TextView publisher = (TextView) convertView
					.findViewById(R.id.content);
			TextView time = ((TextView) convertView
					.findViewById(R.id.time_content));

			title.setText(bean.getWage_name());

			// The date is shown exactly as the server sent it, with no reformatting.
			String datestr = bean.getCreate_date();
			time.setText(datestr);

			publisher.setText(bean.getMember_name());

			return convertView;
		}
	}

	@SuppressWarnings("rawtypes")
	private void getSalarysheetList(int offset) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("offset", offset);

		aq.ajax("https://www.attendance-api.example/api/wage/index", params,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
							AjaxStatus status) {
						noticeList.onRefreshComplete();
						// A null body means the request produced no text. The failure background
						// is shown, and pull-from-start mode leaves only a full reload available.
						if (object_str == null) {
							noticeList
									.setFailureLoadBg(
											R.drawable.pub_connectfailed,
											"网络加载失败,请尝试刷新!");
							noticeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							Log.i("====SALARYSHEET_LIST===",
									object_str.toString());
							JSONObject js;
							try {
								// the response may carry one leading character before the JSON
								try {
									js = new JSONObject(object_str);
								} catch (JSONException e) {
									js = new JSONObject(object_str.substring(1));
								}
								try {
									if (js.getInt("code") == 0) {
										// The clear happens only after code 0 is confirmed, so an
										// error response or a network failure keeps the rows
										// already shown.
										if (offset == 0) {
											listdata.clear();
										}
										List<Salarysheet_bean> moredata = new ArrayList<Salarysheet_bean>();
										JSONArray array = new JSONArray(
												js.getString("data"));
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = array
													.getJSONObject(i);

											Salarysheet_bean bean = new Salarysheet_bean();

											// getString and getInt throw JSONException for a
											// missing field, which jumps to the inner catch below.
											bean.setWage_list_id(obj
													.getString("wage_list_id"));
											bean.setWage_id(obj
													.getString("wage_id"));
											bean.setMember_id(obj
													.getString("member_id"));
											bean.setCompany_id(obj
													.getString("company_id"));
											bean.setEmail(obj
													.getString("email"));
											bean.setName(obj.getString("name"));
											bean.setStatus(obj
													.getString("status"));
											bean.setCreate_date(obj
													.getString("create_date"));
											bean.setWage_name(obj
													.getString("wage_name"));
											bean.setAvatar(obj
													.getString("avatar"));
											bean.setMember_name(obj
													.getString("member_name"));
											bean.setTitle_field(obj
													.getString("title_field"));
											bean.setData(obj.getString("data"));
											bean.setData_length(obj
													.getInt("data_length"));

											moredata.add(bean);

										}
										if (!moredata.isEmpty()) {
											listdata.addAll(moredata);
										}
										// An empty page leaves listdata unchanged and only shows a
										// toast.
										if (moredata.size() == 0) {
											Toast.makeText(getActivity(),
													"没有更多数据!",
													Toast.LENGTH_SHORT).show();
										}

										// Example: an empty page at offset 0 leaves listdata
										// empty, so the mode drops back to pull-from-start and the
										// empty-state background is shown.
										noticeList.setMode(PullToRefreshBase.Mode.BOTH);
										if (listdata.size() == 0) {
											noticeList
													.setFailureLoadBg(
															R.drawable.pub_fauseload_icon,
															"没有更多数据");
											noticeList
													.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
										}

									} else {
										// A nonzero code is passed as text to ShowServiceMessage,
										// and listdata is left untouched.
										ShowServiceMessage.Show(getActivity(),
												js.getInt("code") + "");
									}
									addapter.notifyDataSetChanged();
								} catch (JSONException e) {
									// a row lacking a field aborts the page after the clear
									addapter.notifyDataSetChanged();
									e.printStackTrace();
								}
							} catch (JSONException e) {
								// This is reached only when the body fails to parse even with its
								// first character dropped. The list is then neither changed nor
								// redrawn.
								e.printStackTrace();
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
}
