/*
 * Drives MainActivity's schedule tab under Robolectric against a StandIn server. Each test inserts
 * calendar rows, signs a member in, opens the tab and reads the day page back as text. openTab
 * stores the activity in the static main field, and the @After hook clears that field through
 * closeTab, so no activity outlives its test. Loads finish asynchronously, so every assertion
 * polls rows() through idleUntil rather than reading it once.
 */
package cn.com.pelrovio.projectk.act.main;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import cn.pelrovio.gouuse.attendance.R;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.StandIn;

/** The schedule tab (MainActivity's second tab): the week strip and the day pages. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTabTest {
	static ActivityController<MainActivity> main;

	/** The main screen on its schedule tab, signed in as the member, the month loaded. */
	public static ScheduleFragment openTab(StandIn s, String memberId) throws Exception {
		signIn(s, memberId);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.rb_schedule).performClick();
		// Index 1 of mFragments is the fragment shown after the rb_schedule click.
		ScheduleFragment f = (ScheduleFragment) main.get().mFragments.get(1);
		// rows() answers "" while the progress shows, so this also waits for the first load to
		// end; "nodata" counts as loaded.
		assertTrue(idleUntil(() -> f.getView() != null && !f.mLoadedMonth.isEmpty() && !rows(f).isEmpty()));
		return f;
	}

	@After
	public void close() {
		closeTab();
	}

	public static void closeTab() {
		// A test may fail before anything is opened, so main can still be null here.
		if (main != null)
			main.pause().stop().destroy(); // off the bus
		// Cleared so a later call (the @After after a test closed itself) does nothing.
		main = null;
	}

	/** The day page on screen: "time title; " per row, "nodata", or "" while loading. */
	public static String rows(ScheduleFragment f) {
		// The child fragment tag follows the support FragmentPagerAdapter form with the item id,
		// which here is the page position modulo 4; position 6 is looked up under tag index 2.
		int i = ((ViewPager) f.getView().findViewById(R.id.detail_pager)).getCurrentItem() % 4;
		View page = f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.detail_pager + ":" + i).getView();
		ListView list = (ListView) page.findViewById(R.id.listview);
		String rows = "";
		for (int r = 0; r < list.getChildCount(); r++)
			rows += text(list.getChildAt(r), R.id.date) + " " + text(list.getChildAt(r), R.id.title) + "; ";
		// Progress wins over nodata, which wins over the rows, so stale rows under a spinner read
		// as "".
		return page.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? ""
				: page.findViewById(R.id.nodata).getVisibility() == View.VISIBLE ? "nodata" : rows;
	}

	static CharSequence text(View v, int id) {
		View t = v.findViewById(id);
		// A TextSwitcher holds two TextViews; only the current one is the text on screen.
		return ((TextView) (t instanceof TextSwitcher ? ((TextSwitcher) t).getCurrentView() : t)).getText();
	}

	/** A swipe of a pager by one page (+1 next, -1 back), settled. */
	public static void swipe(ScheduleFragment f, int pagerId, int by) {
		ViewPager p = (ViewPager) f.getView().findViewById(pagerId);
		p.setCurrentItem(p.getCurrentItem() + by);
		// Idling lets the scroll animation run out, computeScroll applies the finished scroll so
		// the pager settles on the new page, and the second idle runs the work posted by that page
		// change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		p.computeScroll();
		p.computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Today plus days at hour:00, local time, in epoch seconds. */
	public static long at(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Keeps the shifted date but resets minutes and seconds to zero; at(1, 14) is tomorrow at
		// 14:00:00.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	public static JSONObject event(StandIn s, String owner, String title, long start, int allDay, String shares) throws Exception {
		// Each event lasts one hour; all_day 1 marks a whole-day event, and shares is a
		// comma-separated list of member ids.
		return s.insert("calendars", "calendar_id", new JSONObject().put("member_id", owner).put("title", title)
				.put("start_time", start).put("end_time", start + 3600).put("all_day", allDay).put("share_member_ids", shares));
	}

	@Test
	public void daysShowTheMonthsEventsAndPage() throws Exception {
		StandIn s = standIn();
		event(s, "1", "晨会", at(0, 9), 0, "");
		event(s, "2", "年会", at(0, 0), 1, "1,3"); // shared with member 1
		// Member 3's own event shares with nobody, so member 1 must not see it.
		event(s, "3", "私事", at(0, 10), 0, "");
		event(s, "1", "评审", at(1, 14), 0, "");
		ScheduleFragment f = openTab(s, "1");
		// The all-day event sorts first and shows 全天 instead of a time, then 09:00; the 10:00
		// event stays hidden.
		assertTrue(idleUntil(() -> rows(f).equals("全天 年会; 09:00 晨会; ")));
		assertTrue(text(f.getView(), R.id.head_left).toString().endsWith("月 " + Calendar.getInstance().get(Calendar.YEAR)));

		// The week-strip day cells are tagged with this yyyy-MM-dd form, so tomorrow's cell is
		// found by its tag.
		String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(at(1, 0) * 1000));
		ViewGroup week = (ViewGroup) f.getView().findViewById(R.id.day_pager);
		// Each child of day_pager is one week row of seven day cells.
		for (int i = 0; i < week.getChildCount(); i++)
			for (int d = 0; d < 7; d++)
				if (tomorrow.equals(((ViewGroup) week.getChildAt(i)).getChildAt(d).getTag()))
					((ViewGroup) week.getChildAt(i)).getChildAt(d).performClick();
		assertTrue(idleUntil(() -> rows(f).equals("14:00 评审; ")));
		swipe(f, R.id.detail_pager, -1); // the day before
		assertTrue(idleUntil(() -> rows(f).equals("全天 年会; 09:00 晨会; ")));

		swipe(f, R.id.day_pager, 1); // next week: its Sunday
		// Nothing is stored for that Sunday yet, so the page shows its empty state.
		assertTrue(idleUntil(() -> rows(f).equals("nodata")));
		// a pull refreshes it
		Calendar sunday = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so adding 8 minus it lands on the next
		// Sunday: Wednesday (4) gets 4 more days, and Sunday (1) gets 7.
		sunday.add(Calendar.DAY_OF_MONTH, 8 - sunday.get(Calendar.DAY_OF_WEEK));
		event(s, "1", "加班", sunday.getTimeInMillis() / 1000, 1, "");
		View pull = f.getView().findViewById(R.id.refresh_layout);
		// Press, drag 250 px down and release: a pull on refresh_layout, which reloads the page
		// and picks up the new row.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(idleUntil(() -> rows(f).equals("全天 加班; ")));
	}

	@Test
	public void leavingWhileTheMonthLoadsIsQuiet() throws Exception {
		StandIn s = standIn();
		StandIn.Handler real = s.on("calendar/index_do", req -> {
			// The handler waits on the same lock the test holds below, so the failed answer cannot
			// arrive until the tab has been closed.
			synchronized (s) {
				return null; // 404: the load fails
			}
		});
		try {
			signIn(s, "1");
			// Holding the lock over setup and closeTab keeps the load stalled until the screen is
			// destroyed.
			synchronized (s) { // left before the answer came
				main = Robolectric.buildActivity(MainActivity.class).setup();
				main.get().findViewById(R.id.rb_schedule).performClick();
				idle();
				closeTab();
			}
			long end = System.currentTimeMillis() + 1000;
			// Gives the stalled answer a second of wall time to arrive after the fragment is gone;
			// the test passes if nothing throws.
			idleUntil(() -> System.currentTimeMillis() > end); // the failure is delivered
		} finally {
			// Puts back the handler that on() returned, so the route answers normally again.
			s.on("calendar/index_do", real);
		}
	}
}
