/*
 * Lets the user submit a missed-punch request for one day. It reads the type id, start time and an
 * optional checkin point from the launching intent. When no point was passed, it fetches the day's
 * points and shows them. It then posts the request with the user's note. The checkin point text,
 * taken from the intent or built by setKaoQinPoint from the fetched list, is shared state that
 * checkForm requires before submit can post. Both network calls parse the reply the same way and
 * treat code "0" as success.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.service.ActivityManager;
import cn.com.pelrovio.projectk.util.ProgressDialogUtils;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;
import com.google.common.collect.Lists;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BuKaSubmitAct extends Activity {

	/**
	 * Gates the debug method; while true, every status and reply body of both requests is written
	 * to the log.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "zj";

	private ImageButton mBtnBack;

	private AQuery mAQuery;
	private static final String DATETIME_FORMAT = "YYYY-MM-DD hh:mm";
	private int mTypeId;

	private EditText mEditContent;
	private String mStartTime = "";

	private ImageButton mSubmit;

	private View mPointWrapperView;
	private TextView mTxtPoint;

	/**
	 * Null until supplied by the intent or built from fetched points; submit is refused while it
	 * is null.
	 */
	private String mCheckinPoint;
	private DateTime mStartDateTime;
	/**
	 * Filled once from the fetch reply, then joined by setKaoQinPoint into mCheckinPoint.
	 */
	private List<Point> mPoints = Lists.newArrayList();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with saveActivity in onCreate so the manager stops holding this screen once it is
		// destroyed.
		ActivityManager.getInstant().removeActivity(BuKaSubmitAct.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buka_submit_layout);
		ActivityManager.getInstant().saveActivity(BuKaSubmitAct.this);

		Bundle bundle = getIntent().getExtras();
		// Without extras there is no day to act on, so the screen closes before any view or
		// request is set up.
		if (null == bundle) {
			finish();
			return;
		} else {
			// A missing type_id defaults to 1; start_time may be null and is then sent as-is in
			// both requests.
			mTypeId = bundle.getInt("type_id", 1);
			mStartTime = bundle.getString("start_time");
			if (bundle.containsKey("checkin_point")) {
				mCheckinPoint = bundle.getString("checkin_point");
			}
		}

		debug("mTypeId = " + mTypeId);
		debug("start_time = " + mStartTime);

		// Order matters: initVariable creates the AQuery used by getCheckinPoint, and initView
		// finds the views that initListener and setKaoQinPoint touch.
		initVariable();

		initView();

		initListener();

		// Fetches only when the caller gave no point; the spinner shown here is hidden by the
		// fetch callback.
		if (mCheckinPoint == null) {
			ProgressDialogUtils.showProgress("正在获取考勤点", this);
			getCheckinPoint();
		}

	}

	private void initListener() {

		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns true only when a checkin point exists and the note is non-blank after trimming;
	 * otherwise it shows one toast for the first failed check.
	 */
	private boolean checkForm() {
		boolean isValid = false;
		if (mCheckinPoint == null) {
			Toast.makeText(this, "没有获取到考勤点,不能补卡", Toast.LENGTH_SHORT).show();
		} else if ("".equals(mEditContent.getText().toString().trim())) {
			Toast.makeText(BuKaSubmitAct.this, getResources().getString(R.string.clocking_check_content), Toast.LENGTH_LONG).show();
		} else {
			isValid = true;
		}
		return isValid;
	}

	private void submit() {
		if (checkForm()) {
			ProgressBar_util.startProgressDialog(this);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", Login_util.getInstance().getToken(this));
			params.put("start_time", mStartTime);
			// action_type_id 3 and source "3" are fixed and sent on every submit.
			params.put("action_type_id", 3);
			params.put("type_id", mTypeId);
			params.put("content", mEditContent.getText().toString());
			// When fetched, this is the display text of all points joined by newlines.
			params.put("checkin_point", mCheckinPoint);
			params.put("source", "3");
			debug("start_time =" + mStartTime);
			debug("content = " + mEditContent.getText().toString());
			mAQuery.ajax("https://www.attendance-api.example/api/kaoqin/leave/create_do", params, String.class, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					// The dialog is stopped first, so every branch below leaves it closed.
					ProgressBar_util.stopProgressDialog();
					debug("status=" + status.getCode());
					debug("object = " + object);
					if (status.getCode() == 200) {
						if (object == null) {
							Toast.makeText(BuKaSubmitAct.this, "服务器接口异常,暂时不能申诉。", Toast.LENGTH_LONG).show();
						} else {
							// Tries the body as is, then once more without its first character; if
							// both fail, json_obt stays null and the generic service error is
							// shown.
							JSONObject json_obt = null;
							try {
								json_obt = new JSONObject(object);
							} catch (JSONException e) {
								e.printStackTrace();
								try {
									// 去掉首字符后重试
									json_obt = new JSONObject(object.substring(1));
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							if (json_obt == null) {
								Toast.makeText(BuKaSubmitAct.this, getResources().getString(R.string.toast_service_error), Toast.LENGTH_LONG).show();
							} else {
								try {
									// Only code "0" counts as success and any other code goes to
									// ShowServiceMessage; a missing code makes getString throw,
									// which the catch below turns into the service error toast.
									if (json_obt.getString("code") != null && "0".equals(json_obt.getString("code"))) {
										// Sets the shared refresh flag before finishing, so it is
										// already true when this screen closes.
										GlobalVar.CLOCKING_WORK_RECORD_REFRESH = true;
										Toast.makeText(BuKaSubmitAct.this, "补卡成功", Toast.LENGTH_LONG).show();
										finish();
									} else {
										ShowServiceMessage.Show(getBaseContext(), json_obt.getString("code"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(BuKaSubmitAct.this, getResources().getString(R.string.toast_service_error), Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(BuKaSubmitAct.this, "服务器接口异常,暂时不能申诉。", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Asks for the check points of the day in mStartTime. It either fills mPoints and shows them,
	 * or, when the list is empty, opens a dialog whose confirm button closes the screen.
	 */
	private void getCheckinPoint() {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("day", mStartTime);
		mAQuery.ajax("https://www.attendance-api.example/api/kaoqin/options/get_checkin_point", params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// Hides the spinner opened in onCreate before any branch runs.
				ProgressDialogUtils.hideProgress();
				debug("status=" + status.getCode());
				debug("object = " + object);
				if (status.getCode() == 200) {
					if (object == null) {
						Toast.makeText(BuKaSubmitAct.this, R.string.error_connect, Toast.LENGTH_LONG).show();
					} else {
						JSONObject json_obt = null;
						try {
							json_obt = new JSONObject(object);
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								// 去掉首字符后重试
								json_obt = new JSONObject(object.substring(1));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						if (json_obt == null) {
							Toast.makeText(BuKaSubmitAct.this, getResources().getString(R.string.toast_service_error), Toast.LENGTH_LONG).show();
						} else {
							try {
								if (json_obt.getString("code") != null && "0".equals(json_obt.getString("code"))) {
									JSONObject pointObj = json_obt.getJSONObject("data");
									// checkin_point arrives as a string inside data and is parsed
									// by Point.json2List; a null or empty result means no punch
									// can be made that day.
									String point = pointObj.getString("checkin_point");
									List<Point> points = Point.json2List(point);
									if (points == null || points.size() == 0) {
										new AlertDialog.Builder(BuKaSubmitAct.this).setTitle("提示")
												.setMessage("当前不能补卡!\n\n" + "1.可能是未找到考勤点\n" + "2.周末不需要打卡\n\n" + "详细情况请咨询管理员.")
												.setNegativeButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}).show();
									} else {
										mPoints.addAll(points);
										setKaoQinPoint();
									}
								} else {
									ShowServiceMessage.Show(getBaseContext(), json_obt.getString("code"));
								}
							} catch (JSONException e) {
								// A malformed reply here is only logged. mCheckinPoint stays null,
								// so submit remains blocked.
								e.printStackTrace();
							}
						}
					}
				} else {
					Toast.makeText(BuKaSubmitAct.this, R.string.error_connect, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void initVariable() {
		mAQuery = new AQuery(this);
	}

	private void initView() {

		mPointWrapperView = this.findViewById(R.id.point_wrapper);
		mTxtPoint = (TextView) this.findViewById(R.id.txt_point_list);

		mEditContent = (EditText) this.findViewById(R.id.clocking_submit_apply_edit);

		mSubmit = (ImageButton) this.findViewById(R.id.title_right);
		mBtnBack = (ImageButton) this.findViewById(R.id.title_left);

	}

	/**
	 * Joins the formatted points with newlines, with none after the last, then shows the text and
	 * stores the same text as mCheckinPoint for submit. An empty list leaves the wrapper hidden
	 * and the point null.
	 */
	private void setKaoQinPoint() {
		if (mPoints.size() != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mPoints.size(); i++) {
				sb.append(getPointTime(mPoints.get(i)));
				if (i != mPoints.size() - 1) {
					sb.append("\n");
				}
			}
			mTxtPoint.setText(sb.toString());
			mCheckinPoint = sb.toString();
			mPointWrapperView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Formats one point as its title, a bracketed tag ("签到" for type "1", "签退" for any other
	 * type), then hour:minute from getTime taken as seconds. For example, 30600 gives 30600/3600 =
	 * 8 and 30600%3600/60 = 30, so "8:30". Minutes are zero-padded but the hour is not, so 3900
	 * gives "1:05".
	 */
	static String getPointTime(Point point) {
		StringBuffer sb = new StringBuffer();
		sb.append(point.getTitle());
		sb.append("[");
		if (point.getType().equals("1")) {
			sb.append("签到");
		} else {
			sb.append("签退");
		}
		sb.append("]");
		sb.append("：");
		sb.append(point.getTime() / 3600);
		sb.append(":");
		sb.append(String.format("%02d", point.getTime() % 3600 / 60));
		return sb.toString();
	}

	void debug(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

}
