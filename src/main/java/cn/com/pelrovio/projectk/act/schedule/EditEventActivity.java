/*
 * Creates or edits one schedule event from intent extras and lets the user pick the start, end,
 * reminder and shared members. mStart and mEnd are Calendars that the pickers change in place, and
 * showValues redraws every label from the fields after each change. save validates the input,
 * builds an Event and calls the add or edit endpoint depending on whether calendar_id was 0. Only
 * after the server answers with code 0 does saved() write the local row, set or cancel the
 * AlarmManager reminder, post the start time on the bus and finish.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.legwork.BusProvider;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.sortlistview.SortModel;
import com.lidroid.xutils.exception.DbException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建/编辑日程. Extras: beginTime, endTime, allDay, calendar_id (edit only), title,
 * share_member_ids, alarm_millis. A saved event goes into the local table, gets its reminder and
 * is posted (its start) on the bus so the schedule reloads.
 */
public class EditEventActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Parallel to ALARM_MINUTES by index: the dialog row that is tapped picks the offset at the
	 * same position.
	 */
	private static final String[] ALARM_NAMES = { "不提醒", "日程开始时", "提前5分钟", "提前15分钟", "提前30分钟", "提前1小时", "提前1天" };
	/**
	 * Offsets in minutes before the start; -1 means no reminder and 1440 is one day.
	 */
	private static final int[] ALARM_MINUTES = { -1, 0, 5, 15, 30, 60, 1440 };
	private AQuery mAq;
	private CheckBox mAllDay;
	/**
	 * 0 means a new event; any other value is the server id being edited and selects the edit
	 * endpoint.
	 */
	private long mCalendarId;
	private Calendar mStart = Calendar.getInstance();
	private Calendar mEnd = Calendar.getInstance();
	/** minutes before the start, -1 for no reminder */
	private int mAlarmMinutes = -1;
	/**
	 * Comma-separated "id|name" pairs, written by onActivityResult and split again by
	 * shareMembers.
	 */
	private String mShareMemberIds;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.edit_event_layout);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mCalendarId = intent.getLongExtra("calendar_id", 0);
		setTitle(mCalendarId == 0 ? "新建日程" : "编辑日程");
		mStart.setTimeInMillis(intent.getLongExtra("beginTime", 0));
		// With no endTime extra, the end defaults to one hour (3600000 ms) after the start.
		mEnd.setTimeInMillis(intent.getLongExtra("endTime", mStart.getTimeInMillis() + 3600000L));
		long alarm = intent.getLongExtra("alarm_millis", 0);
		// Turns the stored absolute reminder back into minutes: a start of 10:00 with an alarm at
		// 09:45 gives 900000 / 60000 = 15. Integer division drops any partial minute.
		if (alarm != 0)
			mAlarmMinutes = (int) ((mStart.getTimeInMillis() - alarm) / 60000);
		mShareMemberIds = intent.getStringExtra("share_member_ids");
		mAq = new AQuery(this);
		mAq.id(R.id.edit_event_title).text(intent.getStringExtra("title"));
		mAllDay = (CheckBox) findViewById(R.id.edit_event_allday);
		mAllDay.setChecked(intent.getBooleanExtra("allDay", false));
		mAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// An all-day event runs from the start of its first day to the start of its last.
				if (isChecked) {
					// Only checking the box moves the times to midnight; unchecking keeps the
					// current times and only switches the label format back.
					for (Calendar time : new Calendar[] { mStart, mEnd }) {
						time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					}
				}
				showValues();
			}
		});
		mAq.id(R.id.edit_event_start).clicked(this);
		mAq.id(R.id.edit_event_end).clicked(this);
		mAq.id(R.id.edit_event_alarm).clicked(this);
		mAq.id(R.id.edit_event_share).clicked(this);
		// The confirm button in the title bar; onClick receives it as R.id.title_right and saves.
		setRightButtonListener(R.drawable.button_ensure_xml, this);
		showValues();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			save();
			break;
		case R.id.edit_event_start:
			pickTime(mStart);
			break;
		case R.id.edit_event_end:
			pickTime(mEnd);
			break;
		case R.id.edit_event_alarm:
			new AlertDialog.Builder(this).setItems(ALARM_NAMES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row of ALARM_NAMES, so the same index gives the matching
					// offset.
					mAlarmMinutes = ALARM_MINUTES[which];
					showValues();
				}
			}).show();
			break;
		case R.id.edit_event_share:
			// onActivityResult checks only the result code, not this request code.
			startActivityForResult(new Intent(this, MemberListActivity.class), 1);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			StringBuilder members = new StringBuilder();
			// Expects "selectMembers" to hold a HashSet of SortModel. The new selection replaces
			// the previous one, in the set's iteration order.
			for (SortModel member : (HashSet<SortModel>) data.getSerializableExtra("selectMembers")) {
				if (members.length() != 0)
					members.append(",");
				// For example, members 12 and 15 become "12|张三,15|李四".
				members.append(member.getMember_id()).append("|").append(member.getMember_name());
			}
			mShareMemberIds = members.toString();
			showValues();
		}
	}

	/** A date, then (unless all-day) a time. */
	private void pickTime(final Calendar time) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is 0-based, the same as Calendar's, so it is stored
				// unchanged.
				time.set(year, month, day);
				// All-day events skip the time dialog and keep their existing time of day.
				if (mAllDay.isChecked()) {
					timeSet(time);
				} else {
					new TimePickerDialog(EditEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hour, int minute) {
							time.set(Calendar.HOUR_OF_DAY, hour);
							time.set(Calendar.MINUTE, minute);
							timeSet(time);
						}
					}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
				}
			}
		}, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void timeSet(Calendar time) {
		// Only moving the start pushes the end. If the end now falls before the start, it becomes
		// start + 1 h, or equal to the start for all-day events; for example, moving the start to
		// 15:00 with the end at 14:00 sets the end to 16:00. An end moved before the start is
		// caught in save.
		if (time == mStart && mEnd.before(mStart))
			mEnd.setTimeInMillis(mStart.getTimeInMillis() + (mAllDay.isChecked() ? 0 : 3600000L));
		showValues();
	}

	/** The ids (part 0) or names (part 1) of the share members, comma separated. */
	private String shareMembers(int part) {
		StringBuilder sb = new StringBuilder();
		if (mShareMemberIds != null && mShareMemberIds.length() != 0) {
			for (String member : mShareMemberIds.split(",")) {
				if (sb.length() != 0)
					sb.append(",");
				// Part 0 gives ids and part 1 gives names: "12|张三,15|李四" yields "12,15" or
				// "张三,李四". An empty or null field yields "".
				sb.append(member.split("\\|")[part]);
			}
		}
		return sb.toString();
	}

	private void showValues() {
		// All-day events show dates only; the reminder label below always uses the full date-time
		// format.
		SimpleDateFormat format = mAllDay.isChecked() ? mDateFormat : mTimeFormat;
		mAq.id(R.id.edit_event_start).text("开始：" + format.format(mStart.getTime()));
		mAq.id(R.id.edit_event_end).text("结束：" + format.format(mEnd.getTime()));
		// Shows the reminder as an absolute time, start minus offset: 10:00 with 15 minutes shows
		// 09:45.
		mAq.id(R.id.edit_event_alarm).text("提醒：" + (mAlarmMinutes < 0 ? "不提醒"
				: mTimeFormat.format(new Date(mStart.getTimeInMillis() - mAlarmMinutes * 60000L))));
		String names = shareMembers(1);
		mAq.id(R.id.edit_event_share).text("共享：" + (names.length() == 0 ? "无" : names));
	}

	private void save() {
		String title = mAq.id(R.id.edit_event_title).getText().toString().trim();
		if (title.length() == 0) {
			Toast.makeText(this, "请输入日程内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Equal start and end are allowed; only an end strictly earlier than the start is
		// rejected.
		if (mEnd.before(mStart)) {
			Toast.makeText(this, "结束时间不能早于开始时间", Toast.LENGTH_SHORT).show();
			return;
		}
		final Event event = new Event();
		event.id = mCalendarId;
		event.title = title;
		event.share_member_ids = mShareMemberIds;
		event.startMillis = mStart.getTimeInMillis();
		event.endMillis = mEnd.getTimeInMillis();
		event.allDay = mAllDay.isChecked();
		event.editable = true;
		// 0 stands for no reminder, the same value onCreate reads as none when the screen is
		// reopened for editing.
		event.alarm_millis = mAlarmMinutes < 0 ? 0 : event.startMillis - mAlarmMinutes * 60000L;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		// Sent only for edits, together with the edit endpoint chosen below.
		if (mCalendarId != 0)
			params.put("calendar_id", mCalendarId);
		params.put("title", title);
		// The server takes seconds, so the milliseconds are divided by 1000 and the remainder is
		// dropped.
		params.put("start_time", event.startMillis / 1000);
		params.put("end_time", event.endMillis / 1000);
		params.put("all_day", event.allDay ? 1 : 0);
		params.put("share_member_ids", shareMembers(0));
		showProgreessDialog(null);
		mAq.ajax("https://www.attendance.example/api/calendar/" + (mCalendarId == 0 ? "calendar_add_do" : "calendar_edit_do"),
				params, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String json, AjaxStatus status) {
						dismissProgressDialog();
						if (json == null) {
							Toast.makeText(EditEventActivity.this, R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(json.replace("\ufeff", ""));
							if (jsonObject.getInt("code") != 0) {
								ShowServiceMessage.Show(EditEventActivity.this, jsonObject.getString("code"));
								return;
							}
							// A new event takes its id from data.calendar_id, so the local row and
							// the reminder's request code use the server's id.
							if (event.id == 0)
								event.id = jsonObject.getJSONObject("data").getLong("calendar_id");
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(EditEventActivity.this, R.string.toast_servers_busy, Toast.LENGTH_SHORT).show();
							return;
						}
						// Reached only when the JSON parsed and the code was 0; every failure path
						// above has already returned.
						saved(event);
					}
				});
	}

	/** The event's reminder: one per event, the request code is its id, so an edit replaces it. */
	static PendingIntent alarm(Context context, Event event) {
		Intent intent = new Intent(context, AlarmReceiver.class).putExtra("event", event);
		// AlarmManager.cancel matches an equal PendingIntent, and rebuilding it with the same
		// receiver and request code is what lets saved() cancel an earlier reminder.
		return PendingIntent.getBroadcast(context, (int) event.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void saved(Event event) {
		try {
			// A database failure is only logged; the reminder, the bus post and finish() still
			// happen.
			DbHelper.saveOrUpdateData2Db(((BaseApplication) getApplication()).mSchedulUtils, event);
		} catch (DbException e) {
			e.printStackTrace();
		}
		PendingIntent alarm = alarm(this, event);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// A reminder that is already past, or 0 for none, cancels any earlier reminder for this id
		// instead of setting one.
		if (event.alarm_millis > System.currentTimeMillis())
			alarmManager.set(AlarmManager.RTC_WAKEUP, event.alarm_millis, alarm);
		else
			alarmManager.cancel(alarm);
		// The posted value is the Long start time in milliseconds, not the Event.
		BusProvider.getInstance().post(event.startMillis);
		Toast.makeText(this, "日程已保存", Toast.LENGTH_SHORT).show();
		finish();
	}
}
