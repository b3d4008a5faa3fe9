/*
 * Exercises leave, overtime and outwork applications and their approval in ClockingAct through
 * Robolectric, with the StandIn backend s holding the rows the checks read back. open signs a
 * member in and builds the activity, and menuLabeled switches the content screen. form opens
 * ExtraWorkApply from the list's pen and pauses the list. time sets a picker, submit resumes the
 * list only when the form closes, and apply chains form, time and submit. shown and texts flatten
 * views into text so content and waitFor can assert on what rows display, while decide and tap
 * locate rows and calendar cells by that text.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import cn.com.pelrovio.projectk.act.clocking.BaseClockingAct;
import cn.com.pelrovio.projectk.act.clocking.ExtraWorkApply;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;
import cn.com.pelrovio.projectk.gl.AppMessageID2Str;
import cn.com.pelrovio.projectk.util.DateTools;
import cn.pelrovio.gouuse.attendance.R;
import java.time.DayOfWeek;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	/** v2 as the home grid opens it, signed in as the member. */
	static ActivityController<ClockingAct> open(StandIn s, String member) throws Exception {
		// signIn runs before the activity is built, so the activity starts out under this member.
		signIn(s, member);
		// setup() takes the activity through create, start and resume, so it is showing when
		// returned.
		return Robolectric.buildActivity(ClockingAct.class).setup();
	}

	/** Taps the slide-menu row with this label. */
	static void menuLabeled(BaseClockingAct act, int label) {
		// Rows are matched by label text rather than index because the menu differs between
		// members; see workPlanShowsTheShiftOfTheDay.
		ListView list = (ListView) act.getSlidChildView(R.id.menu_list);
		for (int i = 0; i < list.getCount(); i++)
			if (act.getString(label).equals(((SlideMenuBean) list.getItemAtPosition(i)).getContent())) {
				menu(act, i);
				return;
			}
		// Reached only if no row's content equals the label; fail throws, so the test stops here.
		fail("no menu row " + act.getString(label));
	}

	/** The text shown in the screen's content (list rows as their adapter draws them). */
	static String shown(View v) {
		// isShown also checks the ancestors, so any subtree under a hidden parent contributes
		// nothing.
		if (!v.isShown())
			return "";
		// Adapter views are read through their adapter rather than their child views, so rows not
		// yet laid out still count. Each row's view is made fresh by getView and flattened by
		// texts, one line per row.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			StringBuilder sb = new StringBuilder();
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				sb.append(texts(list.getAdapter().getView(i, null, list))).append("\n");
			return sb.toString();
		}
		// Each TextView's text is followed by a space, so neighbouring fields stay apart when
		// several are joined into one string.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(shown(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * Same walk as shown but tests getVisibility, because a row view from getView has no parent
	 * and isShown would be false for it.
	 */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String content(BaseClockingAct act) {
		// sliding_content is the container the module's current screen is placed in.
		return shown(act.findViewById(R.id.sliding_content));
	}

	static boolean waitFor(BaseClockingAct act, String text) throws Exception {
		// Returns idleUntil's result, so callers wrap it in assertTrue.
		return idleUntil(() -> content(act).contains(text));
	}

	/** Sets a time of today (+ days) on the form through its date-time picker. */
	static void time(ExtraWorkApply form, int field, int days, int hour, int minute) throws Exception {
		form.findViewById(field).performClick();
		// The picker dialog may only show after queued work runs, so this waits before taking the
		// latest dialog.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// plusDays carries over month and year ends. DatePicker months are 0-based, hence the
		// minus one on getMonthValue.
		java.time.LocalDate today = java.time.LocalDate.now().plusDays(days);
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
		TimePicker t = (TimePicker) d.findViewById(R.id.timePicker);
		t.setHour(hour);
		t.setMinute(minute);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for the dialog to close lets the chosen time reach the form before the next step
		// reads or submits it.
		idleUntil(() -> !d.isShowing());
	}

	/** From a list screen: the pen opens the form (the list's screen paused); the type chosen by index. */
	static ExtraWorkApply form(ActivityController<? extends BaseClockingAct> c, int type) throws Exception {
		// clocking_head_right is the header's pen button on the list screen.
		c.get().findViewById(R.id.clocking_head_right).performClick();
		ExtraWorkApply form = next(c.get());
		// Pausing the list's controller matches it going behind the form; submit resumes it only
		// once the form has finished.
		c.pause();
		Spinner types = (Spinner) form.findViewById(R.id.apply_type);
		// The type spinner is used only when shown. Its adapter may fill later, so the wait comes
		// before setSelection, with the latest toast as the failure message if it never fills.
		if (types.isShown()) {
			assertTrue(ShadowToast.getTextOfLatestToast(), idleUntil(() -> types.getAdapter() != null));
			types.setSelection(type);
		}
		return form;
	}

	/** Gives the reason and submits; true when the stand-in took it (the form closed, the list's screen back). */
	static boolean submit(ActivityController<? extends BaseClockingAct> c, ExtraWorkApply form, String why) throws Exception {
		((EditText) form.findViewById(R.id.apply_content)).setText(why);
		// Resetting first means a toast left by an earlier step cannot be taken as this submit's
		// answer. The wait ends on either the form finishing or a new toast.
		ShadowToast.reset();
		form.findViewById(R.id.title_right).performClick();
		idleUntil(() -> form.isFinishing() || ShadowToast.getLatestToast() != null);
		// Only a closed form brings the list back. A refused one leaves the form open, so the
		// caller can correct it and submit again with the same form.
		if (form.isFinishing())
			c.resume();
		return form.isFinishing();
	}

	/** Applies for today (+ days), from one hour to another (23 = 23:59). */
	static void apply(ActivityController<? extends BaseClockingAct> c, int type, int days, int from, int to, String why)
			throws Exception {
		ExtraWorkApply form = form(c, type);
		time(form, R.id.apply_start, days, from, 0);
		// An end hour of 23 becomes 23:59, so from 0 to 23 spans the whole day; every other hour
		// gets minute 0.
		time(form, R.id.apply_end, days, to, to == 23 ? 59 : 0);
		// The assertion message is the latest toast, which names the reason when the form refuses.
		assertTrue(ShadowToast.getTextOfLatestToast(), submit(c, form, why));
	}

	@Test
	public void leaveIsAppliedForAndListedWithItsStatus() throws Exception {
		StandIn s = standIn();
		ActivityController<ClockingAct> c = open(s, "2");
		menuLabeled(c.get(), R.string.clocking_leave_recode);
		assertTrue(waitFor(c.get(), "暂无记录"));
		// refused by the form: no end, an end before the start, no reason
		ExtraWorkApply form = form(c, 1);
		time(form, R.id.apply_start, 0, 9, 0);
		assertFalse(submit(c, form, "看病"));
		assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
		time(form, R.id.apply_end, 0, 8, 0);
		assertFalse(submit(c, form, "看病"));
		assertEquals("结束时间必须晚于开始时间", ShadowToast.getTextOfLatestToast());
		// The whole day, 0:00 to 23:59, is stored with action_run_time 8, so the hours are counted
		// as working hours, not clock hours.
		time(form, R.id.apply_start, 0, 0, 0);
		time(form, R.id.apply_end, 0, 23, 59);
		// A reason of a single space is refused like an empty one.
		assertFalse(submit(c, form, " "));
		assertEquals("请填写申请理由", ShadowToast.getTextOfLatestToast());
		// None of the refused submits reached the backend.
		assertTrue(s.rows("applications", a -> true).isEmpty());
		assertTrue(submit(c, form, "看病"));
		JSONObject a = s.rows("applications", x -> true).get(0);
		assertEquals("2", a.getString("member_id"));
		assertEquals(1, a.getInt("action_type_id"));
		assertEquals("病假", a.getString("type_name"));
		assertEquals(8, a.getInt("action_run_time"));
		assertTrue(waitFor(c.get(), "审核中"));
		String row = content(c.get());
		// The row shows the pending status, type, total of 8 hours, the reason and the
		// after-the-fact mark, because the leave began today.
		assertTrue(row, row.contains("申请状态:进入张三审核阶段") && row.contains("病假") && row.contains("总计时间:8小时")
				&& row.contains("备注理由:看病") && row.contains("事后申请"));
		// applied for before it starts: no mark (the picker keeps to this year)
		if (java.time.LocalDate.now().getDayOfYear() < java.time.LocalDate.now().lengthOfYear()) {
			apply(c, 2, 1, 9, 12, "旅游");
			assertTrue(waitFor(c.get(), "年假"));
			// split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is
			// the count of marks. For example "a X b" splits on X into 2 pieces, giving 1. Exactly
			// one means only the first application carries the mark.
			assertEquals(1, content(c.get()).split("事后申请", -1).length - 1);
		}
		// the approver is told
		assertEquals(1, s.rows("messages", m -> "1".equals(m.optString("member_id")) && m.optInt("type_id") == 80
				&& m.optString("content").contains("病假")).size());
	}

	@Test
	public void theDatePickerOutlivesATurnOfThePhone() throws Exception {
		signIn(standIn(), "2");
		ActivityController<ExtraWorkApply> c = Robolectric.buildActivity(ExtraWorkApply.class,
				new Intent(RuntimeEnvironment.getApplication(), ExtraWorkApply.class).putExtra("flag", 1)).setup();
		c.get().findViewById(R.id.apply_start).performClick();
		idle();
		// recreate rebuilds the activity as a rotation does. The dialog found afterwards must
		// still be the start-time picker, and its choice must reach the new activity's field.
		c.recreate();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开始时间", shadowOf(d).getTitle().toString());
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) d.findViewById(R.id.timePicker)).setMinute(30);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The field shows the date and then the time, so only the ' 09:30' ending is checked; the
		// date part depends on today.
		assertTrue(text(c.get(), R.id.apply_start), text(c.get(), R.id.apply_start).endsWith(" 09:30"));
	}

	@Test
	public void overtimeAndOutworkAreAppliedForInTheirLists() throws Exception {
		StandIn s = standIn();
		ActivityController<ClockingAct> c = open(s, "2");
		menuLabeled(c.get(), R.string.clocking_extrawork_recode);
		// From 18 to 21 is recorded as 3 hours, and no after-the-fact mark is expected on this
		// list.
		apply(c, 1, 0, 18, 21, "上线");
		assertTrue(waitFor(c.get(), "休息日加班"));
		assertTrue(content(c.get()).contains("总计时间:3小时") && !content(c.get()).contains("事后申请"));
		menuLabeled(c.get(), R.string.clocking_outwork_apply);
		apply(c, 0, 0, 9, 17, "拜访客户");
		assertTrue(waitFor(c.get(), "外勤申请"));
		String rows = content(c.get());
		// The outwork list holds only the outwork row and shows no total time.
		assertTrue(rows, rows.contains("备注理由:拜访客户") && !rows.contains("上线") && !rows.contains("总计时间"));
		List<JSONObject> all = s.rows("applications", a -> true);
		// The overtime application comes first with type id 2; outwork is stored as type id 5.
		assertEquals(2, all.get(0).getInt("action_type_id"));
		assertEquals(5, all.get(1).getInt("action_type_id"));
	}

	/** Clicks a button on the row of this member in the waiting list. */
	static void decide(ClockingAct act, String member, int button) throws Exception {
		// Waiting for the member's name ensures the list has loaded before its adapter is read.
		assertTrue(waitFor(act, member));
		ListView list = find(act.findViewById(R.id.sliding_content), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The button is clicked on a fresh row view from getView, which works only if the
			// adapter wires the row's listeners there.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(member)) {
				// Clearing toasts before the click lets the caller's wait match only this click's
				// answer.
				ShadowToast.reset();
				row.findViewById(button).performClick();
				return;
			}
		}
		fail(member + " not waiting");
	}

	@Test
	public void approverAgreesOrRejectsAndApplicantsSeeTheOutcome() throws Exception {
		StandIn s = standIn();
		ActivityController<ClockingAct> lisi = open(s, "2");
		menuLabeled(lisi.get(), R.string.clocking_leave_recode);
		apply(lisi, 2, 0, 9, 12, "家里有事");
		// a member whose attendance is v1: the company's grid opens v2, the messages v1
		ActivityController<ClockingAct> wangwu = open(s, "3");
		menuLabeled(wangwu.get(), R.string.clocking_extrawork_recode);
		apply(wangwu, 0, 0, 18, 21, "赶工");

		// Member 1 is the approver for both applicants.
		ClockingAct boss = open(s, "1").get();
		menuLabeled(boss, R.string.clocking_wait_approved);
		assertTrue(waitFor(boss, "王五"));
		String rows = content(boss);
		assertTrue(rows, rows.contains("申请类型:请假(年假)") && rows.contains("总计时间:半天") && rows.contains("申请理由:家里有事")
				&& rows.contains("申请类型:加班(工作日加班)") && rows.contains("总计时间:3小时"));
		// the head of the top department has nobody to pass it up to
		decide(boss, "李四", R.id.approval_processing);
		// Passing it up is refused with a no-permission toast, and the row stays in the list.
		assertTrue(idleUntil(() -> "没有操作权限".equals(ShadowToast.getTextOfLatestToast())));
		decide(boss, "李四", R.id.approval_agree);
		// Agreeing toasts success and removes the row from the waiting list.
		assertTrue(idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()) && !content(boss).contains("李四")));
		decide(boss, "王五", R.id.approval_denied);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The rejection dialog's text field takes the reason that the applicant later sees.
		find(d.getWindow().getDecorView(), EditText.class).setText("项目不急");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(boss, "暂无记录"));
		menuLabeled(boss, R.string.clocking_have_been_approved);
		assertTrue(waitFor(boss, "已拒绝"));
		rows = content(boss);
		assertTrue(rows, rows.contains("已通过") && rows.contains("已审批通过") && rows.contains("张三拒绝了该申请"));

		// the v2 applicant: the leave list
		lisi = open(s, "2");
		menuLabeled(lisi.get(), R.string.clocking_leave_recode);
		assertTrue(waitFor(lisi.get(), "已通过"));
		assertTrue(content(lisi.get()).contains("申请状态:张三通过了你的申请"));
		// the v1 applicant: the home message (app 3, sub 11) opens the overtime list
		signIn(s, "3");
		JSONObject m = s.rows("messages", x -> "3".equals(x.optString("member_id"))).get(0);
		assertEquals(3, m.getInt("app_id"));
		// getMessage turns app id, type id and content into the home message's text.
		assertEquals("我的加班申请已被张三拒绝", AppMessageID2Str.getMessage(3, m.getInt("type_id"), m.getString("content")));
		// enterToDetial builds the intent the message opens. Started as the v1 ClockingAct, it
		// must land on the overtime list showing the rejection and its reason.
		BaseClockingAct v1 = Robolectric.buildActivity(cn.com.pelrovio.projectk.act.clocking.ClockingAct.class,
				AppMessageID2Str.enterToDetial(boss, 3, m.getInt("type_id"), m.getString("content"))).setup().get();
		assertTrue(waitFor(v1, "未通过"));
		assertTrue(content(v1).contains("拒绝理由:项目不急"));
	}

	@Test
	public void todaysAbsenceListShowsApprovedLeave() throws Exception {
		StandIn s = standIn();
		// Members 2 and 5 both apply for the whole day, but only member 2's leave is approved. So
		// only member 2 may appear in today's absence list.
		for (String member : new String[] { "2", "5" }) {
			ActivityController<ClockingAct> c = open(s, member);
			menuLabeled(c.get(), R.string.clocking_leave_recode);
			// Type index 0 from 0 to 23 covers 00:00 to 23:59 today, which is why the list shows
			// today's date with 23:59.
			apply(c, 0, 0, 0, 23, "休息");
		}
		ClockingAct boss = open(s, "1").get();
		menuLabeled(boss, R.string.clocking_wait_approved);
		decide(boss, "李四", R.id.approval_agree);
		assertTrue(idleUntil(() -> !content(boss).contains("李四")));
		menuLabeled(boss, R.string.clocking_today_out_work);
		assertTrue(waitFor(boss, "事假"));
		String list = content(boss);
		assertTrue(list, list.contains(DateTools.getCurrentDate() + " 缺勤名单") && list.contains("李四")
				&& list.contains(DateTools.getCurrentDate() + " 23:59") && !list.contains("赵六"));
	}

	@Test
	public void workPlanShowsTheShiftOfTheDay() throws Exception {
		StandIn s = standIn();
		ListView menu = (ListView) open(s, "1").get().getSlidChildView(R.id.menu_list);
		assertEquals("排班 only for members on dynamic shifts", 10, menu.getCount());
		ClockingAct lisi = open(s, "2").get();
		menuLabeled(lisi, R.string.clocking_work_plan);
		// the first Monday and Tuesday of the month tapped on the calendar
		java.time.LocalDate monday = java.time.LocalDate.now().with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));
		tap(lisi, monday);
		// Member 2's plan has an early shift on that Monday, signing in at 8:00 and out at 17:00;
		// the Tuesday is a rest day.
		assertTrue(content(lisi), waitFor(lisi, monday + "\n早班[签到]：8:00\n早班[签退]：17:00"));
		tap(lisi, monday.plusDays(1));
		assertTrue(content(lisi).contains(monday.plusDays(1) + "\n休息"));
	}

	/**
	 * Searches each page the pager holds, each one a GridView of days whose items' toString starts
	 * with the yyyy-MM-dd form that LocalDate.toString gives.
	 */
	static void tap(ClockingAct act, java.time.LocalDate day) throws Exception {
		ViewGroup pager = find(act.findViewById(R.id.work_plan_calendar), ViewPager.class);
		for (int g = 0; g < pager.getChildCount(); g++) {
			GridView grid = (GridView) pager.getChildAt(g);
			for (int i = 0; i < grid.getCount(); i++)
				if (grid.getItemAtPosition(i).toString().startsWith(day.toString())) {
					// The position is passed as both position and id; no row view is given.
					grid.performItemClick(null, i, i);
					return;
				}
		}
		// Only pages the pager currently holds are searched, so a day outside them fails here.
		fail("no day " + day);
	}
}
