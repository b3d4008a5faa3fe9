/*
 * Shows one salary slip as label/value rows and lets the user delete it. The slip arrives either
 * as a bean in the "NoticeBean" extra or, given only a "wage_id" extra, from the wage detail
 * endpoint; both then take the same initData path. wageId holds the wage_list_id that the delete
 * button sends, and the button does nothing while wageId is empty. initData fills the parallel
 * mKey and mValue lists that WageAdapter renders. A successful delete returns RESULT_OK so the
 * list screen can drop the row.
 */
package cn.com.pelrovio.projectk.act.notice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SalarysheetDetialAct extends BaseActivity {

	AQuery aq;
	ListView mListView;
	String wageId;

	/**
	 * mKey and mValue are parallel: index i of each forms one displayed row, and initData always
	 * adds to them in pairs.
	 */
	List<String> mKey = new ArrayList<String>();
	List<String> mValue = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.salarysheet_detailact);
		super.onCreate(savedInstanceState);
		NotificationUtil.getInstance(this).clearNotification(9);
		aq = new AQuery(this);
		Salarysheet_bean wage = (Salarysheet_bean) getIntent()
				.getSerializableExtra("NoticeBean");
		if (wage == null) {
			// Without a bean, the "wage_id" extra must be a decimal integer, or parseInt throws.
			// wageId stays "" (no delete) until the detail answers with its wage_list_id
			wageId = "";
			getSalarysheetById(Integer.parseInt(getIntent().getStringExtra("wage_id")));
		} else {
			// The list id, not the bean's wage_id, is what the delete request sends under the
			// "wage_id" parameter.
			wageId = wage.getWage_list_id();
			initData(wage);
		}
		setRightButtonListener(R.drawable.icon_del2, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty wageId means no slip has loaded yet, for example while the detail
				// request is still pending, so taps are ignored.
				if (!wageId.equals("")) {
					showProgreessDialog(null);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("token",
							Login_util.getInstance()
									.getToken(getActivity()));
					params.put("version", "21");
					params.put("source", "3");
					params.put("wage_id", wageId);

					aq.ajax("https://www.attendance-api.example/api/wage/delete",
							params, String.class, new AjaxCallback<String>() {

								@Override
								public void callback(String url,
										String object_str, AjaxStatus status) {
									dismissProgressDialog();

									// Only an HTTP 200 body is parsed, with the same one-character
									// retry as the detail request. Any other status shows the
									// failure toast.
									if (status.getCode() == 200) {
										Log.e("======WEIYOU_DELETE==============",
												object_str);
										JSONObject js;
										try {
											try {
												js =new JSONObject(object_str);
											} catch (JSONException e) {
												js =new JSONObject(object_str.substring(1));
											}
											if (js.getInt("code") == 0) {
												// The result is set before finish so that it reaches
												// SalarysheetAct.onActivityResult, which removes the
												// row at its currentSelectIndex.
												setResult(RESULT_OK);
												finish();
												Toast.makeText(getActivity(),
														"删除成功",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												ShowServiceMessage.Show(
														getActivity(),
														js.getInt("code") + "");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									} else {
										Toast.makeText(getActivity(),
												"未能成功删除该邮件！",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			}
		});
		NotificationUtil.getInstance(this).clearNotification(9);
	}

	/**
	 * Labels come from title_field and values from data, both parsed as JSON objects sharing
	 * letter keys, and data_length columns are read.
	 */
	private void initData(Salarysheet_bean wage) {
		String title_field = wage.getTitle_field();
		String data = wage.getData();
		int length = wage.getData_length();
		// Data that is null, empty or the literal text "null" closes the screen with a toast. A
		// data_length of 0 or less leaves the screen empty with no toast.
		if (data != null && !data.equals("null") && !data.equals("")) {
			if (length > 0) {
				JSONObject keyObj = null;
				try {
					keyObj = new JSONObject(title_field);
					JSONObject valueOjb = new JSONObject(data);
					mKey.clear();
					mValue.clear();
					// columns are keyed "A", "B", "C", ... in both objects
					for (int i = 0; i < length; i++) {
						String keyName = getKeyNameByLength(i);
						// optString yields "" for an absent key, so a missing column shows an
						// empty label or value rather than stopping the loop.
						String key = keyObj.optString(keyName);
						if (key == null)
							break;
						String value = valueOjb.optString(keyName);
						if (value == null)
							break;
						mKey.add(key);
						mValue.add(value);
					}
					// The wage name becomes the title only when rows exist; otherwise the title
					// falls back to the generic string resource.
					if (!mKey.isEmpty() && !mValue.isEmpty()) {
						setTitle(wage.getWage_name());
						mListView = (ListView) findViewById(R.id.salary_list);
						mListView.setVisibility(View.VISIBLE);
						mListView.setAdapter(new WageAdapter(this));
					} else
						setTitle(R.string.notice_salarysheet_detail);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			Toast.makeText(getActivity(), "数据错误，请联系管理员", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	/**
	 * Turns a column index into a letter. "A".hashCode() equals 65, the char code of 'A', so index
	 * 0 gives "A" and index 2 gives "C". A negative index gives "", and an index above 25
	 * continues past 'Z' in char order.
	 */
	private String getKeyNameByLength(int currentPosition) {
		String s = "";
		if (currentPosition >= 0) {
			s = String.valueOf((char) ("A".hashCode() + currentPosition));
		}
		return s;
	}

	class WageAdapter extends BaseAdapter {
		Context mContext = null;

		public WageAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {

			return mKey != null ? mKey.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.salarysheet_detailact_item, null);
			}
			// A fresh AQuery is bound to the row view on each call and used only to set its two
			// texts.
			AQuery aq = new AQuery(convertView);
			aq.id(R.id.salary_list_item_key).text(mKey.get(position) + ":");
			aq.id(R.id.salary_list_item_value).text(mValue.get(position));
			return convertView;
		}
	}

	/**
	 * Fetches one slip by numeric id. On code 0 it builds a bean, stores its list id in wageId and
	 * passes it to initData. Any other code shows the server message and closes the screen. A
	 * parse failure shows a toast and leaves the screen open.
	 */
	private void getSalarysheetById(int wage_id) {
		Log.e("=========", "");
		showProgreessDialog(null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("wage_id", wage_id);

		aq.ajax("https://www.attendance-api.example/api/wage/detail", params,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
							AjaxStatus status) {

						// The dialog is dismissed first so it closes on every response, including
						// a null body.
						dismissProgressDialog();
						if (object_str == null) {
							Toast.makeText(getActivity(), "加载失败,请稍后再试...",
									Toast.LENGTH_LONG).show();
						} else {
							Log.i("====SALARYSHEET_DETAIL===",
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
										JSONObject obj = new JSONObject(
												js.getString("data"));

										Salarysheet_bean bean = new Salarysheet_bean();
										bean.setWage_list_id(obj
												.getString("wage_list_id"));
										// wage_list_id, the id the delete call expects.
										wageId = bean.getWage_list_id();
										bean.setWage_id(obj.getString("wage_id"));
										bean.setMember_id(obj
												.getString("member_id"));
										bean.setCompany_id(obj
												.getString("company_id"));
										bean.setEmail(obj.getString("email"));
										bean.setName(obj.getString("name"));
										bean.setStatus(obj.getString("status"));
										bean.setCreate_date(obj
												.getString("create_date"));
										bean.setWage_name(obj
												.getString("wage_name"));
										bean.setAvatar(obj.getString("avatar"));
										bean.setMember_name(obj
												.getString("member_name"));
										bean.setTitle_field(obj
												.getString("title_field"));
										bean.setData(obj.getString("data"));
										bean.setData_length(obj
												.getInt("data_length"));
										if (bean != null)
											initData(bean);

									} else {
										ShowServiceMessage.Show(getActivity(),
												js.getInt("code") + "");
										// A server error code closes the screen, since there is no
										// slip to show or delete.
										finish();
									}
								} catch (JSONException e) {
									Toast.makeText(getActivity(), "加载失败,请稍后再试...",
											Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "加载失败,请稍后再试...",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
						}

					}
				});
	}
}
