/*
 * Drives ClockingAct under Robolectric and checks four things: message links open the right
 * fragment with the right index highlighted, the record calendar marks days that have check-ins
 * and lists a day's points, paging forward crosses into a new year, and the make-up button leads
 * to ClockingSubmitAct, which stores an application row. Each test signs member 3 into a fresh
 * StandIn and seeds its check-ins before building the activity. It then calls loaded with a count
 * that grows by one after each month change, and only then asserts.
 */
package cn.com.pelrovio.projectk.act.clocking;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static cn.com.pelrovio.projectk.act.kaoqin.KaoqinTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.com.pelrovio.projectk.gl.AppMessageID2Str;
import cn.pelrovio.gouuse.attendance.R;
import hirondelle.date4j.DateTime;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandIn;

/** The attendance module v1 (act.clocking.ClockingAct), opened from messages and pushes: deep links, record, make-up. */
@RunWith(RobolectricTestRunner.class)
public class ClockingTest {

	/** The record calendar's cell of a day ("YYYY-MM-DD"), tapped when tap. */
	static View cell(Activity a, String day, boolean tap) {
		// Every grid child of the pager is searched, so the day is found on whichever month page
		// holds it, and the first match wins. Each grid's adapter must have at least 42 items.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.calendar_pager);
		for (int g = 0; g < pager.getChildCount(); g++) {
			GridView grid = (GridView) pager.getChildAt(g);
			for (int i = 0; i < 42; i++)
				if (((DateTime) grid.getAdapter().getItem(i)).format("YYYY-MM-DD").equals(day)) {
					// getView with a null convertView builds a fresh cell, so the returned view
					// shows what the adapter binds now, not what was last drawn.
					View cell = grid.getAdapter().getView(i, null, grid);
					if (tap)
						grid.performItemClick(cell, i, i);
					return cell;
				}
		}
		// Reaching here means no page held the day, and the calling test fails.
		throw new AssertionError(day + " not on the calendar");
	}

	@Test
	public void messagesLandOnTheirScreenAndRow() throws Exception {
		StandIn s = standIn();
		signIn(s, "3");
		// Each row holds the message type, the fragment class expected on screen and the index
		// expected to be highlighted. Types 12 and 13 both land on the record with index 0.
		Object[][] links = { { 10, LeaveFragment.class, 3 }, { 11, ExtraWorkFragment.class, 2 }, { 12, WorkRecordFragment.class, 0 },
				{ 13, WorkRecordFragment.class, 0 }, { 14, WaitMeApprovalListFragment.class, 4 } };
		for (Object[] l : links) {
			// A bare Activity only serves as the context for building the intent, which carries 3
			// and an empty JSON payload and is then given to a new ClockingAct.
			Intent i = AppMessageID2Str.enterToDetial(Robolectric.buildActivity(Activity.class).get(), 3, (Integer) l[0], "{}");
			ClockingAct a = Robolectric.buildActivity(ClockingAct.class, i).setup().get();
			// assertSame compares the Class objects, so a subclass of the expected fragment would
			// fail.
			assertSame(l[1], shown(a).getClass());
			assertEquals(l[2], highlighted(a));
		}
	}

	@Test
	public void theRecordMarksDaysWithCheckInsAndListsADaysPoints() throws Exception {
		StandIn s = standIn();
		signIn(s, "3");
		// Both check-ins on the first day are on time. The single late one on the next day leaves
		// that day's sign-out missing.
		checkin(s, "3", "2025-03-03 08:55:00");
		checkin(s, "3", "2025-03-03 18:05:00");
		checkin(s, "3", "2025-03-04 09:20:00");
		ClockingAct a = open(ClockingAct.class, 12, "2025-03-04").get(); // the make-up push hands on its day
		loaded(a, s, 1);
		assertEquals(Arrays.asList("上班[签到]：9:00 (迟到) 9:20", "下班[签退]：18:00 (忘记打卡) 未打卡"), day(a));
		// findViewById returns the first time view under the list, the late sign-in's row, which
		// must use the orange colour resource.
		assertEquals(a.getResources().getColor(R.color.orange),
				((TextView) a.findViewById(R.id.checkin_list_wrapper).findViewById(R.id.time)).getCurrentTextColor());
		// A day with any check-in gets a dot background, and a day without one gets none.
		assertNotNull(cell(a, "2025-03-03", false).findViewById(R.id.dot).getBackground());
		assertNotNull(cell(a, "2025-03-04", false).findViewById(R.id.dot).getBackground());
		assertNull(cell(a, "2025-03-05", false).findViewById(R.id.dot).getBackground());
		// Tapping the earlier day replaces the listed points with that day's two on-time points.
		cell(a, "2025-03-03", true);
		assertEquals(Arrays.asList("上班[签到]：9:00 (正常) 8:55", "下班[签退]：18:00 (正常) 18:05"), day(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_buka).getVisibility());
	}

	@Test
	public void pagingFromDecemberToJanuaryShowsJanuary() throws Exception {
		StandIn s = standIn();
		signIn(s, "3");
		// A single on-time sign-in on the year's last day, so the next page must roll the year
		// over.
		checkin(s, "3", "2024-12-31 08:50:00");
		ClockingAct a = open(ClockingAct.class, 12, "2024-12-31").get();
		loaded(a, s, 1);
		assertEquals("上班[签到]：9:00 (正常) 8:50", day(a).get(0));
		// calendar_next moves one month forward, which raises the expected load count to 2.
		a.findViewById(R.id.calendar_next).performClick();
		loaded(a, s, 2);
		assertEquals("2025年1月", ((TextView) a.findViewById(R.id.calendar_title)).getText().toString());
		// The last request must ask for month 1 of the following year rather than month 13 of the
		// old one.
		assertEquals("1 2025", s.seen.get(s.seen.size() - 1).params.get("month") + " " + s.seen.get(s.seen.size() - 1).params.get("year"));
		assertEquals(Arrays.asList("上班[签到]：9:00 (忘记打卡) 未打卡", "下班[签退]：18:00 (忘记打卡) 未打卡"), day(a)); // 1 January
	}

	@Test
	public void theMakeUpButtonOpensTheV1FormWhichStoresTheRequest() throws Exception {
		StandIn s = standIn();
		signIn(s, "3");
		checkin(s, "3", "2025-03-04 09:20:00");
		ClockingAct a = open(ClockingAct.class, 12, "2025-03-04").get();
		loaded(a, s, 1);
		((LinearLayout) a.findViewById(R.id.checkin_list_wrapper)).getChildAt(0).performClick();
		a.findViewById(R.id.btn_buka).performClick();
		ClockingSubmitAct form = next(a);
		((EditText) form.findViewById(R.id.clocking_submit_apply_edit)).setText("路上堵车");
		// title_right submits the form, and the form finishes once the request is answered, which
		// idleUntil waits for.
		form.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(form::isFinishing));
		// The filter accepts every row, so this takes the first stored application. The fields are
		// joined into one string so a single assertion shows all of them.
		JSONObject made = s.rows("applications", x -> true).get(0);
		assertEquals("3 3 2025-03-04 路上堵车 0", made.getString("member_id") + " " + made.getInt("action_type_id") + " "
				+ made.getString("start_date") + " " + made.getString("content") + " " + made.getInt("active"));
	}
}
