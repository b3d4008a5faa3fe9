/*
 * Tests of the home tab: the M_ListView message list with paging, pull to refresh and tap to open,
 * and the function grid shown eight entries per page. The helpers fake gestures without a window.
 * scroll measures and lays the list out at 480x400 before every scrollListBy. loadMore scrolls to
 * the end and then reports idle, and pull scrolls to the top and then sends a downward drag. row
 * and count allow for the header view that wraps the list adapter.
 */
package cn.com.pelrovio.projectk.act.main;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static cn.com.pelrovio.projectk.act.main.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.kaoqin.ClockingAct;
import cn.com.pelrovio.projectk.act.notice.NoticeAct;
import cn.com.pelrovio.projectk.domain.Main_Function;
import cn.com.pelrovio.projectk.gl.FunctionList;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The home tab: its message list and its function grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	static String row(M_ListView l, int i, int id) {
		// i + 1 skips the header row. For the prompt image the result is "true" or "false" for its
		// visibility.
		View v = l.getAdapter().getView(i + 1, null, l);
		return id == R.id.home_item_img_prompt ? "" + (v.findViewById(id).getVisibility() == View.VISIBLE)
				: ((TextView) v.findViewById(id)).getText().toString();
	}

	static int count(M_ListView l) {
		// The wrapped adapter's count leaves out the header and footer rows.
		return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Scrolls as a finger does (by pixels, a screen at a time) to the top (dy < 0) or the end (dy > 0). */
	static void scroll(M_ListView l, int dy) {
		// Thirty steps of nearly a screen each reach either end of any list these tests build.
		for (int i = 0; i < 30; i++) {
			l.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
			l.layout(0, 0, 480, 400);
			l.scrollListBy(dy);
		}
	}

	static void loadMore(M_ListView l) {
		// 399 px is just under the 400 px height, so each step moves almost one screen.
		scroll(l, 399);
		l.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static void pull(M_ListView l) {
		scroll(l, -399);
		long t = SystemClock.uptimeMillis();
		// Drags from y 100 to y 400, 300 px down, then lifts at 400, which starts the
		// pull-to-refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			l.onTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
	}

	@Test
	public void messagesPageRefreshAndOpenTheirScreensMarkedRead() throws Exception {
		StandIn s = standIn();
		// Eight new messages sit above the seeded ones. The first page holds 10, so the newest one
		// ("周会7") is row 0.
		for (int i = 0; i < 8; i++)
			s.notify("2", 0, 26, new JSONObject().put("type", 1).put("member_name", "王五").put("title", "周会" + i));
		MainActivity a = open(s, "2");
		M_ListView l = (M_ListView) a.findViewById(R.id.main_lstv_main);
		assertTrue(idleUntil(() -> count(l) == 10));
		assertEquals("王五给你分享了日程周会7", row(l, 0, R.id.home_item_txt_content));
		assertTrue(row(l, 0, R.id.home_item_txt_date).matches("\\d+(分钟|小时)前"));
		assertEquals("我的请假申请已被张三最终审核通过", row(l, 9, R.id.home_item_txt_content));
		assertEquals("2015-10-13", row(l, 9, R.id.home_item_txt_date));
		loadMore(l);
		// Only two older messages remain, so the list stops at 12 and says all data is loaded.
		assertTrue(idleUntil(() -> count(l) == 12));
		assertEquals("已加载所有数据", ShadowToast.getTextOfLatestToast());
		assertEquals("张三给你发送了2015年9月工资条（工资条）", row(l, 10, R.id.home_item_txt_content));
		assertEquals("张三于2015-09-28 10:05:00发布公告：国庆放假通知", row(l, 11, R.id.home_item_txt_content));
		assertEquals("公告", row(l, 11, R.id.home_item_txt_type));
		// a pay slip without its keys, then pull to refresh: the first page again, and more can be loaded again
		s.notify("2", 9, 20, new JSONObject());
		pull(l);
		assertTrue(idleUntil(() -> count(l) == 10 && row(l, 0, R.id.home_item_txt_content).equals("未开发应用消息提醒，请到网页端查看")));
		loadMore(l);
		assertTrue(idleUntil(() -> count(l) == 13));
		// tapping: its screen opens and it is marked read; one that can't be opened says so
		assertEquals("true", row(l, 10, R.id.home_item_img_prompt));
		// Position plus one for the header row.
		l.performItemClick(null, 10 + 1, 0);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(ClockingAct.class.getName(), opened.getComponent().getClassName());
		assertEquals(75, opened.getIntExtra("subId", 0));
		assertTrue(idleUntil(() -> row(l, 10, R.id.home_item_img_prompt).equals("false")));
		assertEquals(1, s.row("messages", "message_id", "3").getInt("status"));
		// The fallback message cannot be opened, so it only shows a toast and starts nothing.
		l.performItemClick(null, 0 + 1, 0);
		assertEquals("未开发应用消息提醒，请到网页端查看!", ShadowToast.getTextOfLatestToast());
		assertNull(started(a));
	}

	static void tapEntry(ViewGroup grid, String name) {
		((View) find(grid, name).getParent()).performClick();
	}

	@Test
	public void gridShowsInstalledAppsEightAPageFromPageOneAfterAReloadAndOpensThem() throws Exception {
		StandIn s = standIn();
		// FunctionList.fuctionlist is static, so it is extended with three plugin entries here and
		// restored in finally to keep other tests unaffected.
		List<Main_Function> all = FunctionList.fuctionlist, more = new ArrayList<>(all);
		for (String id : new String[] { "2", "4", "16" }) {
			more.add(new Main_Function(id, R.drawable.main_fuc_notice, "插件" + id, "cn.com.pelrovio.projectk.act.plugin.P" + id));
			s.insert("installed_apps", null, new JSONObject().put("company_id", "1").put("app_id", id));
		}
		FunctionList.fuctionlist = more;
		try {
			signIn(s, "5");
			// The cached install list is used first, before the server's own list arrives.
			UserPreferenceUtil.getInstance().saveInstallFuction(RuntimeEnvironment.getApplication(),
					"[{app_id:998},{app_id:23},{app_id:9},{app_id:18},{app_id:2},{app_id:4},{app_id:16}]");
			MainActivity a;
			synchronized (s) { // on page 2 of the cached grid before the stand-in's list comes
				a = Robolectric.buildActivity(MainActivity.class).setup().get();
				((ViewPager) grid(a).getChildAt(0)).setCurrentItem(1);
			}
			assertTrue(idleUntil(() -> a.findViewById(R.id.pub_progress).getVisibility() == View.GONE));
			ViewGroup g = grid(a);
			ViewPager pager = (ViewPager) g.getChildAt(0);
			// Two grid pages and two page dots: the first page has eight entries and the rest
			// spill onto page 2.
			assertEquals(2, pager.getAdapter().getCount());
			assertEquals(2, ((ViewGroup) g.getChildAt(1)).getChildCount());
			for (String n : "公告 通讯录 私信 日程 考勤 工资条 外勤 插件2".split(" "))
				assertNotNull(n, find(g, n));
			tapEntry(g, "公告");
			assertEquals(NoticeAct.class.getName(), started(a));
			tapEntry(g, "外勤");
			// Member 5 is not an outwork member, so the outwork entry only shows a toast.
			assertEquals("非外勤人员,不能使用该功能", ShadowToast.getTextOfLatestToast());
			assertNull(started(a));
			tapEntry(g, "考勤");
			assertEquals(ClockingAct.class.getName(), started(a));
			pager.setCurrentItem(1);
			// After switching to page 2, the second dot shows the selected image.
			assertEquals(R.drawable.pagecontrol2_p, shadowOf(((ImageView) ((ViewGroup) g.getChildAt(1)).getChildAt(1)).getDrawable()).getCreatedFromResId());
			// The grid is looked up again because the visible pager page has changed.
			tapEntry(grid(a), "插件4");
			assertEquals("尚未安装此插件", ShadowToast.getTextOfLatestToast());
		} finally {
			FunctionList.fuctionlist = all;
		}
	}
}
