/*
 * Tests the v2 attendance module through Robolectric against the StandIn backend, and exports
 * helpers that other tests reuse. checkin inserts a check-in row into s, and open builds a module
 * activity with or without the subId and date extras a push carries. loaded waits for the record's
 * requests and its progress view, and record combines signing in, one check-in and opening on that
 * day. shown finds the visible fragment in the content area, highlighted finds the menu row drawn
 * with the pressed background, and day lists the selected day's check-in points. The tests drive
 * clicks and assert on these.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import cn.com.pelrovio.projectk.act.clocking.BaseClockingAct;
import cn.com.pelrovio.projectk.act.clocking.CheckInFragment;
import cn.com.pelrovio.projectk.act.clocking.CheckInStepThree;
import cn.com.pelrovio.projectk.act.clocking.LeaveFragment;
import cn.com.pelrovio.projectk.act.clocking.OverviewDataFragment;
import cn.com.pelrovio.projectk.act.clocking.OverviewFragment;
import cn.com.pelrovio.projectk.act.clocking.WaitMeApprovalListFragment;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.domain.Overview;
import cn.com.pelrovio.projectk.gl.AppMessageID2Str;
import cn.pelrovio.gouuse.attendance.R;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The attendance module v2 (act.kaoqin.ClockingAct): opening, menu, deep links, make-up, check-ins, overview. */
@RunWith(RobolectricTestRunner.class)
public class KaoqinTest {

	// ---- also used by the v1 tests ----

	/** A check-in the member made at that time ("yyyy-MM-dd HH:mm:ss"), as the check-in endpoints store it. */
	public static void checkin(StandIn s, String member, String time) throws Exception {
		// outwork 0 stores the row as a phone check-in; checkin_id is named as the row's id
		// column.
		s.insert("checkins", "checkin_id", new JSONObject().put("member_id", member).put("checkin_time", time).put("outwork", 0));
	}

	/** Opens the module as a push or message does (subId 0: from the grid). */
	public static <T extends BaseClockingAct> ActivityController<T> open(Class<T> cls, int subId, String date) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		// A subId of 0 leaves both extras off, so the module opens as from the grid and date is
		// ignored.
		return Robolectric.buildActivity(cls, subId == 0 ? i : i.putExtra("subId", subId).putExtra("date", date)).setup();
	}

	/** Runs until the record screen has asked for its nth month and shown it. */
	public static void loaded(BaseClockingAct a, StandIn s, int n) throws Exception {
		// n counts all checkin_record requests s has seen, so waiting for a reload means n = 2.
		// The progress wrapper turning GONE means the month has been drawn, not only requested.
		assertTrue(idleUntil(() -> s.seen.stream().filter(r -> r.path.endsWith("checkin_record")).count() >= n
				&& shown(a).getView().findViewById(R.id.progress_wrapper).getVisibility() == View.GONE));
	}

	/** The record as a make-up push opens it (subId) on the day of the member's one check-in ("yyyy-MM-dd HH:mm:ss"), loaded. */
	public static <T extends BaseClockingAct> ActivityController<T> record(StandIn s, Class<T> cls, int subId, String member, String time)
			throws Exception {
		signIn(s, member);
		checkin(s, member, time);
		// substring(0, 10) keeps the yyyy-MM-dd part of the check-in time as the date extra.
		ActivityController<T> c = open(cls, subId, time.substring(0, 10));
		loaded(c.get(), s, 1);
		return c;
	}

	/** The screen showing in the module's content area. */
	public static Fragment shown(BaseClockingAct a) {
		// The fragment list may hold null entries. Only a visible fragment placed in
		// sliding_content counts, so hidden screens kept by the manager are skipped.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f != null && f.isVisible() && f.getId() == R.id.sliding_content)
				return f;
		return null;
	}

	public static int highlighted(BaseClockingAct a) {
		// Each row's view comes from getView, and the row whose background was created from the
		// pressed drawable is the highlighted one; the method returns -1 when none is.
		for (int i = 0; i < a.menuAdapter.getCount(); i++)
			if (shadowOf(a.menuAdapter.getView(i, null, null).getBackground()).getCreatedFromResId() == R.drawable.contact_main_item_p)
				return i;
		return -1;
	}

	/** The selected day's check-in points as listed: "title[kind]：time (result) time checked in". */
	public static List<String> day(BaseClockingAct a) {
		LinearLayout l = (LinearLayout) a.findViewById(R.id.checkin_list_wrapper);
		List<String> out = new ArrayList<>();
		// Each point's row has a content text and a time text, joined here by a space.
		for (int i = 0; i < l.getChildCount(); i++)
			out.add(text(l.getChildAt(i), R.id.content) + " " + text(l.getChildAt(i), R.id.time));
		return out;
	}

	static String title(BaseClockingAct a) {
		return text(a, R.id.clocking_head_title);
	}

	// ---- jobs ----

	@Test
	public void opensFromTheHomeGridAndTheMenuSwitchesScreens() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		ClockingAct a = fromGrid(Robolectric.buildActivity(MainActivity.class).setup().get(), "考勤");
		loaded(a, s, 1);
		assertTrue(shown(a) instanceof WorkRecordFragment);
		// The record screen is menu row 0 and is highlighted on opening.
		assertEquals(0, highlighted(a));
		menu(a, 1);
		assertTrue(shown(a) instanceof OverviewFragment);
		// Index and header title are checked together, since each menu row also sets its own
		// header title.
		assertEquals("1 张三", highlighted(a) + " " + title(a));
		menu(a, 7);
		assertTrue(shown(a) instanceof CheckInFragment);
		assertEquals("7 手机打卡", highlighted(a) + " " + title(a));
		menu(a, 0);
		assertTrue(shown(a) instanceof WorkRecordFragment);
	}

	@Test
	public void deepLinksLandOnTheirScreenAndRow() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		// Each link gives a message type id, the screen it must show and the menu row it must
		// highlight; app id 23 is used for both.
		Object[][] links = { { 75, LeaveFragment.class, 3 }, { 80, WaitMeApprovalListFragment.class, 4 } };
		for (Object[] l : links) {
			Intent i = AppMessageID2Str.enterToDetial(Robolectric.buildActivity(android.app.Activity.class).get(), 23, (Integer) l[0], "{}");
			ClockingAct a = Robolectric.buildActivity(ClockingAct.class, i).setup().get();
			assertSame(l[1], shown(a).getClass());
			assertEquals(l[2], highlighted(a));
		}
		ClockingAct a = open(ClockingAct.class, 77, "2025-03-04").get(); // the make-up push hands on its day
		loaded(a, s, 1);
		// The record's calendar opens on the pushed month and highlights row 0.
		assertEquals("0 2025年3月", highlighted(a) + " " + text(a, R.id.calendar_title));
		// Only a member on shifts has the work-plan row, which sits at index 10.
		signIn(s, "2"); // on shifts: the work plan message
		a = Robolectric.buildActivity(ClockingAct.class, AppMessageID2Str.enterToDetial(a, 23, 61, "{}")).setup().get();
		assertTrue(shown(a) instanceof WorkPlanFragment);
		assertEquals(10, highlighted(a));
	}

	@Test
	public void aMakeUpForTickedPointsNeedsAReasonAndIsStored() throws Exception {
		StandIn s = standIn();
		ActivityController<ClockingAct> c = record(s, ClockingAct.class, 77, "5", "2025-03-04 09:20:00");
		ClockingAct a = c.get();
		// A 9:20 sign-in against 9:00 is late, and with no sign-out the second point is marked as
		// forgotten.
		assertEquals(Arrays.asList("上班[签到]：9:00 (迟到) 9:20", "下班[签退]：18:00 (忘记打卡) 未打卡"), day(a));
		a.findViewById(R.id.btn_buka).performClick();
		// Pressing make-up with no point ticked is refused.
		assertEquals("请选择要补卡的时间点", ShadowToast.getTextOfLatestToast());
		LinearLayout points = (LinearLayout) a.findViewById(R.id.checkin_list_wrapper);
		points.getChildAt(0).performClick();
		// Both points need a make-up, so both can be ticked; the stored application lists them in
		// order, separated by a newline.
		points.getChildAt(1).performClick();
		a.findViewById(R.id.btn_buka).performClick();
		BuKaSubmitAct form = next(a);
		form.findViewById(R.id.title_right).performClick();
		// An empty reason is refused with the check-content string.
		assertEquals(form.getString(R.string.clocking_check_content), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.clocking_submit_apply_edit)).setText("忘带手机");
		form.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(form::isFinishing));
		JSONObject made = s.rows("applications", x -> true).get(0);
		// Stored as member 5, type id 3, the day, both point names, the reason and active 0.
		assertEquals("5 3 2025-03-04 上班\n下班 忘带手机 0", made.getString("member_id") + " " + made.getInt("action_type_id") + " "
				+ made.getString("start_date") + " " + made.getString("checkin_point") + " " + made.getString("content") + " "
				+ made.getInt("active"));
		c.pause().resume(); // back on the record, which reloads: the day's make-up is pending
		loaded(a, s, 2);
		// loaded with 2 waits for the second checkin_record request.
		assertEquals(View.GONE, a.findViewById(R.id.btn_buka).getVisibility());
	}

	@Test
	public void aPointThatNeedsNoMakeUpIsNotTicked() throws Exception {
		ClockingAct a = record(standIn(), ClockingAct.class, 77, "5", "2025-03-04 08:50:00").get();
		// 8:50 is before the 9:00 start, so the sign-in is normal.
		assertEquals(Arrays.asList("上班[签到]：9:00 (正常) 8:50", "下班[签退]：18:00 (忘记打卡) 未打卡"), day(a));
		LinearLayout points = (LinearLayout) a.findViewById(R.id.checkin_list_wrapper);
		points.getChildAt(0).performClick();
		points.getChildAt(1).performClick();
		a.findViewById(R.id.btn_buka).performClick();
		// Only the sign-out point reaches the form, so ticking the normal sign-in had no effect.
		assertEquals("下班", shadowOf(a).getNextStartedActivity().getStringExtra("checkin_point"));
	}

	@Test
	public void phoneAndOutworkCheckInsFromTheModuleAreStored() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		locateAt(39.9090, 116.3980, "北京市东城区示例路3号");
		ClockingAct a = open(ClockingAct.class, 0, null).get();
		menu(a, 7);
		CheckInFragment phone = (CheckInFragment) shown(a);
		// The check-in button is tried only after the screen reports IS_LOCATION_SUCCESS.
		assertTrue(idleUntil(() -> phone.IS_LOCATION_SUCCESS));
		View go = a.findViewById(R.id.clocking_head_right);
		go.performClick();
		// Without a place chosen, and then without a photo, the check-in is refused, each time
		// with its own toast.
		assertEquals("亲，请选择一个打卡位置再打卡", ShadowToast.getTextOfLatestToast());
		ListView places = (ListView) a.findViewById(R.id.check_in_step_listview);
		places.performItemClick(places.getChildAt(0), 0, 0);
		go.performClick();
		assertEquals("亲，请点击下方拍照按钮拍照后再打卡", ShadowToast.getTextOfLatestToast());
		// Checks in twice: first on the phone screen already open, then, with f null, on menu row
		// 8, the outwork screen, using the same photo and submit steps.
		for (Fragment f : new Fragment[] { phone, null }) {
			if (f == null) {
				menu(a, 8);
				OutworkCheckInFragment out = (OutworkCheckInFragment) (f = shown(a));
				assertTrue(idleUntil(() -> out.IS_LOCATION_SUCCESS));
				assertEquals("打卡位置:北京市东城区示例路3号", text(out.getView(), R.id.check_in_step_two_address));
			}
			takePicture(a, f.getView().findViewById(R.id.check_in_step_two_userhead));
			// Clearing started activities lets the wait below see only the result screen this
			// click starts.
			shadowOf(a).clearNextStartedActivities();
			go.performClick();
			assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
			CheckInStepThree done = next(a);
			// Row 0 is the phone check-in and row 1 the outwork one, matching the loop's order.
			JSONObject row = s.rows("checkins", x -> true).get(f == phone ? 0 : 1);
			assertEquals(row.getString("checkin_time"), text(done, R.id.check_in_step_three_check_time));
			assertFalse(row.getString("photo").isEmpty());
			// A phone check-in stores outwork 0, place id 1 and an empty address. An outwork one
			// stores outwork 1, no place and the located address.
			assertEquals(f == phone ? "0 1 " : "1 0 北京市东城区示例路3号",
					row.getInt("outwork") + " " + row.getString("checkin_place_id") + " " + row.getString("address"));
		}
	}

	@Test
	public void theOutworkRefreshFindsTheNewPlace() throws Exception {
		signIn(standIn(), "1");
		// Both module versions must pick up a new location on refresh; locateAt is set back first
		// so each run starts at the first place.
		for (Class<? extends BaseClockingAct> module : Arrays.asList(ClockingAct.class, cn.com.pelrovio.projectk.act.clocking.ClockingAct.class)) {
			locateAt(39.9090, 116.3980, "北京市东城区示例路3号");
			BaseClockingAct a = open(module, 0, null).get();
			menu(a, 8);
			View out = shown(a).getView();
			assertTrue(idleUntil(() -> "打卡位置:北京市东城区示例路3号".equals(text(out, R.id.check_in_step_two_address))));
			locateAt(39.9150, 116.4040, "北京市东城区示例路9号");
			out.findViewById(R.id.check_in_txt_refresh).performClick();
			assertTrue(idleUntil(() -> "打卡位置:北京市东城区示例路9号".equals(text(out, R.id.check_in_step_two_address))));
		}
	}

	@Test
	public void theOverviewShowsAYearsFiguresComputedFromTheRecords() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		checkin(s, "1", "2025-03-03 08:55:00");
		checkin(s, "1", "2025-03-03 18:05:00");
		checkin(s, "1", "2025-03-04 09:20:00");
		// Timestamp.valueOf reads the time in the default time zone, and getTime is in
		// milliseconds, so dividing by 1000 gives seconds. The end is 9 hours later and the run
		// time 8.
		long leave = Timestamp.valueOf("2025-03-05 09:00:00").getTime() / 1000; // a day of annual leave, approved
		s.insert("applications", "action_id", new JSONObject().put("member_id", "1").put("action_type_id", 1).put("type_name", "年假")
				.put("active", 1).put("start_date", "2025-03-05").put("action_start_time", leave)
				.put("action_end_time", leave + 9 * 3600).put("action_run_time", 8));
		ClockingAct a = open(ClockingAct.class, 0, null).get();
		menu(a, 1);
		OverviewFragment o = (OverviewFragment) shown(a);
		// Years load asynchronously; the pager is then turned to that year's page without
		// animation.
		assertTrue(idleUntil(() -> o.mYears.contains("2025")));
		((ViewPager) a.findViewById(R.id.year_pager)).setCurrentItem(o.mYears.indexOf("2025"), false);
		idle();
		StringBuilder shown = new StringBuilder();
		// Several year pages may exist, so only the page holding the same Overview object as that
		// year's entry is read.
		for (Fragment f : o.getChildFragmentManager().getFragments())
			if (f != null && ((OverviewDataFragment) f).getmOverview() == o.mOverviews.get(o.mYears.indexOf("2025")))
				for (int id : new int[] { R.id.clocking_overview_data_work_day, R.id.clocking_overview_data_actual_work_day,
						R.id.clocking_overview_data_extra_work_day, R.id.clocking_overview_data_leave_time_total,
						R.id.clocking_overview_data_remain_annual_leave, R.id.clocking_overview_data_late_num,
						R.id.clocking_overview_data_early_num, R.id.clocking_overview_data_real_no_checking_num,
						R.id.clocking_overview_data_no_checking_num })
					shown.append(text(f.getView(), id)).append(' ');
		// 218 work days from 3 March; one and a half attended; the leave day excused
		assertEquals("218天 1天4小时 0天0小时 1天0小时 4天0小时 1次 0次 431次 433次 ", shown.toString());
		// another member from the header's list: that member's figures (none yet)
		a.findViewById(R.id.clocking_head_member).performClick();
		assertTrue(idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
		ListView members = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(4, members.getCount()); // me, and 李四, 王五, 赵六 whom I approve for
		// Position 3 is the fourth entry; the last request must then carry member_id 5.
		members.performItemClick(null, 3, 3);
		assertEquals("赵六", title(a));
		// The no-data view shows that this member has no figures yet.
		assertTrue(idleUntil(() -> a.findViewById(R.id.year_pager_nodata).getVisibility() == View.VISIBLE));
		assertEquals("5", s.seen.get(s.seen.size() - 1).params.get("member_id"));
	}

	@Test
	public void figuresHandedToAPageBeforeItsViewExistsShowOnIt() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Figures are set before the fragments are added, so they must appear once the views are
		// created.
		OverviewDataFragment v1 = new OverviewDataFragment();
		v1.setmOverview(Overview.json2Obj("{\"work_day\":\"20\",\"actual_work_day\":\"3/4\",\"late_num\":\"2\"}"));
		cn.com.pelrovio.projectk.act.kaoqin.OverviewDataFragment v2 = new cn.com.pelrovio.projectk.act.kaoqin.OverviewDataFragment();
		v2.setmOverview(Overview.json2Obj("{\"work_day\":\"20\",\"actual_work_day\":\"3\",\"late_num\":\"2\"}"));
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, v1).add(android.R.id.content, v2).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// v1 shows actual_work_day "3/4" as days and hours, and v2 shows "3" as days only; both
		// add units to work days and the late count.
		for (Fragment f : new Fragment[] { v1, v2 })
			assertEquals(f == v1 ? "20天 3天4小时 2次" : "20天 3天 2次", text(f.getView(), R.id.clocking_overview_data_work_day) + " "
					+ text(f.getView(), R.id.clocking_overview_data_actual_work_day) + " " + text(f.getView(), R.id.clocking_overview_data_late_num));
	}
}
