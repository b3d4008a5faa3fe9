/*
 * Robolectric tests that take schedule events from the schedule tab through the editor, the member
 * picker, the reminder alarm and its notification, and the detail screen. Each step is checked
 * against the StandIn calendars and messages tables, the local event database and the alarm
 * manager. The helpers are shared. add opens the editor from the tab's header button. pick sets a
 * start or end through the date dialog and then the time dialog. remind fires the next alarm, and
 * open builds the detail screen from the notification's intent. The tab is closed after every
 * test.
 */
package cn.com.pelrovio.projectk.act.schedule;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static cn.com.pelrovio.projectk.act.main.ScheduleTabTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.main.ScheduleFragment;
import cn.pelrovio.gouuse.attendance.R;
import com.example.androidwidgetlibrary.sortlistview.SortModel;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** Adding, opening, editing and deleting schedule events, from the schedule tab. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEventTest {
	@After
	public void close() {
		// JUnit runs this after each test, failed ones included, so an open tab never carries over
		// into the next test.
		closeTab();
	}

	static EditEventActivity add(ScheduleFragment f) throws Exception {
		f.getView().findViewById(R.id.head_right).performClick();
		return next(f.getActivity());
	}

	static void ok(android.app.Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the day (plus days from its date) and time of the start or end. */
	static void pick(EditEventActivity e, int id, int plusDays, int hour, int minute) {
		e.findViewById(id).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		android.widget.DatePicker p = d.getDatePicker();
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Calendar is lenient by default, so a day outside the month rolls over. With plusDays -1
		// on the 1st, day 0 becomes the last day of the previous month.
		c.set(p.getYear(), p.getMonth(), p.getDayOfMonth() + plusDays);
		d.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
		ok(d);
		// The date dialog's OK opens the time dialog; this is why ok idles before returning.
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(hour, minute);
		ok(t);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the next reminder and taps its notification: the screen it opens. */
	static EventDetailActivity2 remind() throws Exception {
		ShadowAlarmManager am = alarms();
		// Delivers the pending intent of the earliest scheduled alarm, as the system would at its
		// trigger time.
		am.fireAlarm(am.peekNextScheduledAlarm());
		return open();
	}

	/** Taps the reminder notification. */
	static EventDetailActivity2 open() throws Exception {
		idle();
		Notification n = notifications().get(0); // a reminder replaces the one before (notify id 0)
		assertEquals("日程提醒", shadowOf(n).getContentTitle());
		// The notification's content intent is unwrapped to the intent it holds, and the detail
		// screen is built from that intent as if the tap had started it.
		return Robolectric.buildActivity(EventDetailActivity2.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
	}

	static List<Event> local() throws Exception {
		// Loads every Event stored in the app's schedule database through DbHelper.
		return DbHelper.loadListDataFromDb(((BaseApplication) RuntimeEnvironment.getApplication()).mSchedulUtils, Event.class);
	}

	/** The last schedule message (app 0, sub 26) the member was sent. */
	static JSONObject told(StandIn s, String memberId) throws Exception {
		// The row's content is itself JSON text, parsed here. Its type field is 1 for a new share,
		// 3 for an edit and 4 for a delete, as the tests expect. With no matching message, get(-1)
		// throws.
		List<JSONObject> m = s.rows("messages", r -> r.optInt("type_id") == 26 && memberId.equals(r.optString("member_id")));
		return new JSONObject(m.get(m.size() - 1).getString("content"));
	}

	@Test
	public void addAnEventWithSharesAndReminder() throws Exception {
		StandIn s = standIn();
		ScheduleFragment f = openTab(s, "1");
		swipe(f, R.id.detail_pager, 1); // tomorrow
		EditEventActivity e = add(f);
		((EditText) e.findViewById(R.id.edit_event_title)).setText("客户拜访");
		pick(e, R.id.edit_event_start, 0, 9, 30); // the end (01:00) follows to 10:30
		e.findViewById(R.id.edit_event_alarm).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 提前15分钟
		e.findViewById(R.id.edit_event_share).performClick();
		MemberListActivity m = next(e);
		ListView list = (ListView) m.findViewById(R.id.micro_chat_memberlist);
		// Four members are listed, and the loop finds member 2 by name instead of relying on the
		// sort order.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 4));
		for (int i = 0; i < 4; i++)
			if ("李四".equals(((SortModel) list.getAdapter().getItem(i)).getMember_name()))
				list.performItemClick(null, i, i);
		m.findViewById(R.id.title_right).performClick();
		// The picker's result is handed to the editor together with the picker's own starting
		// intent, as if the picker had finished.
		shadowOf(e).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertEquals("共享：李四", ((TextView) e.findViewById(R.id.edit_event_share)).getText().toString());
		e.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(e::isFinishing));

		JSONObject c = s.row("calendars", "title", "客户拜访");
		// Times are stored in seconds: 9:30 tomorrow is at(1, 9) + 1800, and the end follows one
		// hour later.
		assertEquals(at(1, 9) + 1800, c.getLong("start_time"));
		assertEquals(at(1, 10) + 1800, c.getLong("end_time"));
		assertEquals("2", c.getString("share_member_ids"));
		assertEquals(1, told(s, "2").getInt("type"));
		assertTrue(idleUntil(() -> rows(f).equals("09:30 客户拜访; ")));
		// The local copy carries the server's calendar_id, so later edits and deletes refer to the
		// same event.
		assertEquals(c.getLong("calendar_id"), local().get(0).id);

		// A reminder 15 minutes ahead: 9:30 minus 900 seconds is 9:15, multiplied by 1000 because
		// the alarm works in milliseconds.
		assertEquals((at(1, 9) + 900) * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
		EventDetailActivity2 d = remind();
		assertEquals("客户拜访", ((TextView) d.findViewById(R.id.event_detail_txt_title)).getText().toString());
		assertEquals("李四", ((TextView) d.findViewById(R.id.event_detail_txt_share)).getText().toString());
	}

	@Test
	public void openEditAndDeleteAnEventFromItsReminder() throws Exception {
		StandIn s = standIn();
		JSONObject c = event(s, "1", "周会", at(2, 8), 0, "2");
		ScheduleFragment f = openTab(s, "1");
		// Two swipes move the pager two days on, to the seeded event's day.
		swipe(f, R.id.detail_pager, 1);
		swipe(f, R.id.detail_pager, 1);
		assertTrue(idleUntil(() -> rows(f).equals("08:00 周会; ")));
		Event ev = new Event(); // as it was added here, with a reminder a quarter before
		ev.id = c.getLong("calendar_id");
		ev.title = "周会";
		ev.share_member_ids = "2|李四";
		ev.startMillis = at(2, 8) * 1000;
		ev.endMillis = ev.startMillis + 3600000;
		ev.editable = true;
		// 900000 ms before 8:00 is 7:45, which the detail screen shows as the reminder time.
		ev.alarm_millis = ev.startMillis - 900000;
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		DbHelper.saveOrUpdateData2Db(app.mSchedulUtils, ev);
		// A broadcast to AlarmReceiver carrying the event does what a firing alarm would do, and
		// posts the notification that open() taps.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("event", ev));
		EventDetailActivity2 d = open();
		assertEquals("李四", ((TextView) d.findViewById(R.id.event_detail_txt_share)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.event_alarm_value)).getText().toString().endsWith(" 07:45"));

		d.findViewById(R.id.event_detail_btn_editevent).performClick();
		EditEventActivity e = next(d);
		EditText title = (EditText) e.findViewById(R.id.edit_event_title);
		assertEquals("周会", title.getText().toString());
		title.setText("周例会");
		// Switching to all day moves the start to midnight, at(2, 0).
		e.findViewById(R.id.edit_event_allday).performClick();
		e.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(e::isFinishing));
		assertEquals(at(2, 0), s.row("calendars", "title", "周例会").getLong("start_time"));
		assertEquals(3, told(s, "2").getInt("type")); // a shared event changed
		assertTrue(idleUntil(() -> rows(f).equals("全天 周例会; ")));
		assertTrue(local().get(0).allDay);

		d = remind(); // the edited event's reminder
		d.findViewById(R.id.title_right).performClick();
		// Deleting asks for confirmation, and pressing OK goes ahead.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(idleUntil(d::isFinishing));
		assertNull(s.row("calendars", "title", "周例会"));
		assertEquals(4, told(s, "2").getInt("type"));
		assertTrue(idleUntil(() -> rows(f).equals("nodata")));
		assertTrue(local().isEmpty());
		// The delete also cancels the reminder, leaving no alarm scheduled.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void anEmptyTitleOrAnEndBeforeTheStartIsRefused() throws Exception {
		StandIn s = standIn();
		ScheduleFragment f = openTab(s, "1");
		assertTrue(idleUntil(() -> rows(f).equals("nodata"))); // a month without events: no-data, not a spinner
		EditEventActivity e = add(f);
		// The empty title is refused first; the end check is only reached once a title is given.
		e.findViewById(R.id.title_right).performClick();
		assertEquals("请输入日程内容", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.edit_event_title)).setText("复盘");
		// An end at 9:00 on the day before lies before the default start.
		pick(e, R.id.edit_event_end, -1, 9, 0);
		e.findViewById(R.id.title_right).performClick();
		assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		// The request log's string form is searched, and it contains no add request at all.
		assertFalse(s.seen.toString().contains("calendar_add_do"));
	}
}
