/*
 * Shows one schedule event received as a serialized "event" extra: its title, a formatted time
 * span and its share members, with buttons to edit or delete it. onCreate calls initVariable,
 * initView, initData and initListener in that order. The order matters because initView reads
 * mEvent and hides the delete button that initVariable found, and initData fills views found by
 * both. Deletion asks for confirmation, then sends a server request through AQuery. The local row
 * is removed and the screen closed only when the reply has HTTP status 200 and JSON code 0.
 * Editing passes the event's fields to EditEventActivity and finishes this screen.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lidroid.xutils.exception.DbException;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日程详情
 */
public class EventDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Zone id from Utils.getTimeZone. It is made the process default only while times are
	 * formatted.
	 */
	private String mTimeZone;
	private ImageButton mBtnDelete;
	private ImageButton mBtnBack;
	/**
	 * Supplies mSchedulUtils, the DbUtils handle used to drop the local copy after a server
	 * delete.
	 */
	private BaseApplication mApplication;
	private TextView mTxtHeadTitle;
	private AQuery mAQuery;
	/**
	 * Created on the first showProgress call and reused after that.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail_layout);
		Bundle bundle = getIntent().getExtras();
		// Without extras nothing is initialised, so the screen stays empty and no buttons respond.
		if (bundle != null) {
			mEvent = (Event) bundle.getSerializable("event");
			initVariable();
			initView();
			initData();
			initListener();
		}
	}

	private void initListener() {
		mBtnDelete.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnEditEvent.setOnClickListener(this);
	}

	private void initVariable() {
		mApplication = (BaseApplication) getApplication();
		mTimeZone = Utils.getTimeZone(this, null);
		mAQuery = new AQuery(this);
		mBtnDelete = (ImageButton) findViewById(R.id.title_right);
		mBtnBack = (ImageButton) findViewById(R.id.title_left);
		mTxtHeadTitle = (TextView) findViewById(R.id.title_text);
	}

	private void initData() {
		mTxtHeadTitle.setText("日程详情");
		mBtnDelete.setImageResource(R.drawable.ic_menu_trash_holo_dark);
		mTxtTitle.setText(mEvent.title);

		// 共享成员
		if (mEvent.share_member_ids != null
				&& !"".equals(mEvent.share_member_ids)) {
			// share_member_ids holds comma-separated "id|name" entries, and only the part after
			// the first '|' is shown. For example, "7|A,9|B" displays "A,B". Each entry must
			// contain a '|', or memberParts[1] throws.
			String[] memberArray = null;
			if (mEvent.share_member_ids.contains(",")) {
				memberArray = mEvent.share_member_ids.split(",");
			} else {
				memberArray = new String[] { mEvent.share_member_ids };
			}

			StringBuilder memberSB = new StringBuilder();
			for (int i = 0; i < memberArray.length; i++) {
				String[] memberParts = memberArray[i].split("\\|");
				memberSB.append(memberParts[1]);
				if (i < memberArray.length - 1) {
					memberSB.append(",");
				}
			}

			mTxtShare.setText(memberSB.toString());
			mShareView.setVisibility(View.VISIBLE);

		}

		// Date flags give an abbreviated weekday and month. The time flags give the time only, and
		// use the 24-hour form when the device setting is on.
		int flags = 0;
		flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
		flags |= DateUtils.FORMAT_SHOW_DATE;
		flags |= DateUtils.FORMAT_ABBREV_MONTH;
		flags |= DateUtils.FORMAT_ABBREV_WEEKDAY;
		int timeFlags = DateUtils.FORMAT_SHOW_TIME;
		timeFlags |= DateUtils.FORMAT_CAP_NOON_MIDNIGHT;
		if (DateFormat.is24HourFormat(this)) {
			timeFlags |= DateUtils.FORMAT_24HOUR;
		}
		// The default TimeZone is process-wide, so it is swapped only inside this lock.
		// setDefault(null) then restores the zone that was in effect when the VM started.
		synchronized (TimeZone.class) {
			TimeZone.setDefault(TimeZone.getTimeZone(mTimeZone));
			String startDate = DateUtils.formatDateTime(this, mEvent.startMillis,
					flags);
			String endDate = DateUtils.formatDateTime(this, mEvent.endMillis,
					flags);
			String startTime = DateUtils.formatDateTime(this, mEvent.startMillis,
					timeFlags);
			String endTime = DateUtils.formatDateTime(this, mEvent.endMillis,
					timeFlags);
			// A timed event on one day shows "date, start - end", and one that spans days shows
			// each date with its time. All-day events show one date, or a date range, followed by
			// the all-day label.
			if (!mEvent.allDay) {
				if (startDate.equals(endDate)) {
					mTxtTime.setText(startDate + ", " + startTime + " - "
							+ endTime);
				} else {
					mTxtTime.setText(startDate + " " + startTime + " - "
							+ endDate + " " + endTime);
				}
			} else {
				if (startDate.equals(endDate)) {
					mTxtTime.setText(startDate + ", " + "全天");
				} else {
					mTxtTime.setText(startDate + " - " + endDate + ", " + "全天");
				}
			}
			TimeZone.setDefault(null);
		}
	}

	private Event mEvent;
	private TextView mTxtTitle;
	private TextView mTxtTime;
	private Button mBtnEditEvent;
	private View mShareView;
	private TextView mTxtShare;

	private void initView() {

		mTxtTitle = (TextView) findViewById(R.id.event_detail_txt_title);
		mTxtTime = (TextView) findViewById(R.id.event_detail_txt_time);
		mBtnEditEvent = (Button) findViewById(R.id.event_detail_btn_editevent);
		mShareView = findViewById(R.id.event_detail_share_wrapper);
		mTxtShare = (TextView) findViewById(R.id.event_detail_txt_share);
		// Non-editable events hide both the edit and the delete button, so onClick receives those
		// ids only for editable events.
		if (!mEvent.editable) {
			mBtnEditEvent.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			showDeleteDialog();
			break;
		// The event id travels as "calendar_id", and share_member_ids is passed unchanged.
		// Finishing here means that leaving the editor does not return to these now stale details.
		case R.id.event_detail_btn_editevent:
			Intent intent = new Intent(this, EditEventActivity.class);
			intent.putExtra("beginTime", mEvent.startMillis);
			intent.putExtra("endTime", mEvent.endMillis);
			intent.putExtra("allDay", mEvent.allDay);
			intent.putExtra("calendar_id", mEvent.id);
			intent.putExtra("title", mEvent.title);
			intent.putExtra("share_member_ids", mEvent.share_member_ids);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 删除弹窗
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("要删除此日程吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteEvent();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 删除日程请求
	 */
	private void deleteEvent() {
		// The request sends the login token and the event id as calendar_id. The local database is
		// changed only after the server confirms the delete.
		showProgress("刪除中");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("calendar_id", mEvent.id);
		String url = "https://www.schedule-service.example/api/calendar/calendar_delete_do";
		mAQuery.ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// The progress dialog closes on every reply. A non-200 status or a null body ends
				// with no message at all.
				hideProgress();
				debug(object);
				if (status.getCode() == 200 && object != null) {
					try {
						JSONObject json = new JSONObject(object);
						int code = json.getInt("code");
						if (code == 0) {
							// The id is narrowed to int because DbHelper.deleteEvent takes an int.
							DbHelper.deleteEvent(mApplication.mSchedulUtils,
									(int) mEvent.id);
							Toast.makeText(EventDetailActivity.this, "删除成功",
									Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(EventDetailActivity.this, "删除失败",
									Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 显示进行中界面
	 */
	private void showProgress(String msg) {
		// The dialog is built once and its message is refreshed on each call. It is dismissed and
		// shown again if already visible. Because it is cancelable, the user can close it while
		// the request continues, and the callback still runs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.setMessage(msg);
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog.show();
	}

	/**
	 * 取消进度条界面
	 */
	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private static final String TAG = "EventDetailActivity";
	private static final boolean DEBUG = true;

	/**
	 * String.valueOf turns a null response body into the text "null", so logging a failed request
	 * still produces a message.
	 */
	void debug(String msg) {
		if (DEBUG) {
			Log.i(TAG, String.valueOf(msg));
		}
	}
}
