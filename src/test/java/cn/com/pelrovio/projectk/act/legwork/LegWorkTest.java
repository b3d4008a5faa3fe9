/*
 * Robolectric tests drive the outwork screens end to end against a StandIn server. Each test
 * builds a fresh StandIn, signs a member in, and opens LegWorkActivity either directly with an
 * "action" extra or from the home grid. It then asserts on the visible fragment, its list rows,
 * its toasts and the rows StandIn stored. The static helpers open, shown and page are shared by
 * every test, and page waits through idleUntil until the list holds the expected count. Periodic
 * position uploads are checked through pointsToday, with time moved forward by idling the main
 * looper.
 */
package cn.com.pelrovio.projectk.act.legwork;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.service.PushServiceRemoteTest;
import cn.com.pelrovio.projectk.util.TrackUtils;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The outwork module (act.legwork): opening, the menu and its badges, the track, the lists, reports, notices. */
@RunWith(RobolectricTestRunner.class)
public class LegWorkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Formatted once per test instance as yyyy-MM-dd, so it can be matched as the prefix of a
	 * stored add_date.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * setup() runs create through resume, so the first page's fragment is attached when this
	 * returns. The tests use 0 for the track page, 45 for notices and 46 for work orders.
	 */
	static LegWorkActivity open(int action) {
		return Robolectric.buildActivity(LegWorkActivity.class, new Intent().putExtra("action", action)).setup().get();
	}

	/**
	 * Returns the first visible fragment. It returns null when none is visible, which makes
	 * callers' getView() throw, so it is only meaningful once a page is shown.
	 */
	static LegWorkBaseFragment shown(LegWorkActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.isVisible())
				return (LegWorkBaseFragment) f;
		return null;
	}

	/** The shown page's title and its rows once count rows are in: the row's texts joined by "|". */
	static List<String> page(LegWorkActivity a, int count) throws Exception {
		// Callers must pass the exact row count they expect; otherwise idleUntil times out and the
		// assertion fails.
		ListView l = (ListView) shown(a).getView().findViewById(R.id.listview);
		assertTrue(idleUntil(() -> l.getAdapter().getCount() == count));
		List<String> out = new ArrayList<>();
		// Index 0 of the result is the page title, so list row i is found at index i + 1.
		out.add(text(shown(a).getView(), R.id.head_title));
		for (int i = 0; i < count; i++) {
			// A null convertView inflates a fresh row, so the text does not depend on which rows
			// are laid out on screen.
			View r = l.getAdapter().getView(i, null, l);
			// Rows that have an item title (track, order, report) render as title|sub. All others
			// are read as notice rows: content|members|message count.
			out.add(r.findViewById(R.id.item_txt_title) != null ? text(r, R.id.item_txt_title) + "|" + text(r, R.id.item_txt_sub)
					: text(r, R.id.message_txt_content) + "|" + text(r, R.id.message_txt_to_members) + "|" + text(r, R.id.message_txt_msgnum));
		}
		return out;
	}

	/**
	 * Wraps the checked exception so the method can be called inside idleUntil lambdas.
	 */
	List<JSONObject> pointsToday(StandIn s) {
		try {
			return s.rows("outwork_points", p -> p.optString("add_date").startsWith(today));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void opensFromTheGridWhereTheUploadedPositionShowsOnTheTrack() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		locateAt(39.9219, 116.4436, "北京市朝阳区示例路8号");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(idleUntil(() -> pointsToday(s).size() == 1)); // the start uploads the position (track setting: every 30 min)
		LegWorkActivity a = fromGrid(home, "外勤");
		assertTrue(shown(a) instanceof TrackFragment);
		// The track row shows longitude before latitude, the reverse of the argument order of
		// locateAt. So a fix at (39.9219, 116.4436) is rendered as "116.4436, 39.9219".
		assertEquals("[定位, 北京市朝阳区示例路8号|116.4436, 39.9219]", page(a, 1).toString());
		locateAt(39.93, 116.45, "北京市朝阳区示例路9号");
		// Moving the looper forward 30 minutes runs the periodic upload once more, and the new
		// point carries the fix set just above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertTrue(idleUntil(() -> pointsToday(s).size() == 2));
		assertEquals("1 北京市朝阳区示例路9号", pointsToday(s).get(1).getInt("add_type") + " " + pointsToday(s).get(1).getString("address"));
	}

	@Test
	public void trackUploadsStopWhenTheSettingIsOff() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		locateAt(39.9219, 116.4436, "北京市朝阳区示例路8号");
		TrackUtils.checkSettingFromServer(app);
		assertTrue(idleUntil(() -> pointsToday(s).size() == 1));
		// Turning tracking off in company 1's stored settings makes the next settings check read
		// it as off.
		s.row("outwork_settings", "company_id", "1").put("is_track", 0);
		TrackUtils.checkSettingFromServer(app);
		// Both fields are private statics, so they are read reflectively with a null receiver.
		Field task = TrackUtils.class.getDeclaredField("mUploadTask"), handler = TrackUtils.class.getDeclaredField("mHandler");
		task.setAccessible(true);
		handler.setAccessible(true);
		// Read right after the second check is requested and before its answer is handled, so this
		// is the task that was posted earlier.
		Runnable running = (Runnable) task.get(null);
		assertTrue(idleUntil(() -> { // the answer handled: the running upload task taken off
			try {
				return !((Handler) handler.get(null)).hasCallbacks(running);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}));
		// 61 minutes covers two 30-minute periods, so any upload still scheduled would have
		// started the location client.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		assertFalse(((BaseApplication) app).mLocationClient.isStarted()); // no fix asked for since the first upload
	}

	@Test
	@Config(shadows = PushServiceRemoteTest.ImplicitBind.class)
	public void menuSwitchesPagesAndAPushRaisesItsBadgeAndOpensItsPage() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		UserPreferenceUtil.getInstance().writePushSetting(app, true);
		// Makes Robolectric bind the real push service. It is cleared in finally so later tests do
		// not inherit it.
		System.setProperty("robolectric.bindRealServices", "true");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			// The push can reach the device only once member 2's socket is connected.
			assertTrue(idleUntil(() -> s.socketIo.connected("2")));
			LegWorkActivity a = open(0);
			// Indexed by menu position. The visiting order 1, 2, 3, 0 changes page at every step
			// and ends back on the track page.
			Class<?>[] pages = { TrackFragment.class, NoticesFragment.class, WorkOrderFragment2.class, ReportFragment.class };
			for (int i : new int[] { 1, 2, 3, 0 }) {
				menu(a, i);
				assertSame(pages[i], shown(a).getClass());
			}
			s.notify("2", 18, 45, new JSONObject().put("member_name", "张三").put("add_date", StandIn.now()));
			assertTrue(idleUntil(() -> "1".equals(badge(a, 1))));
			// Tapping the notification opens a second activity on the notices page. Only that
			// activity's badge is cleared, so the first one still shows "1".
			LegWorkActivity b = tapNotification(home.get(), "张三给你发了外勤消息");
			assertSame(NoticesFragment.class, shown(b).getClass());
			assertNull(badge(b, 1));
			assertEquals("1", badge(a, 1)); // the first screen's menu until its page is shown
			menu(a, 1);
			assertNull(badge(a, 1));
		} finally {
			// Destroying the home screen drops the socket. The wait keeps a live connection from
			// leaking into the next test.
			home.destroy();
			idleUntil(() -> !s.socketIo.connected("2"));
			System.clearProperty("robolectric.bindRealServices");
		}
	}

	@Test
	public void listsLoadAndPageOlderRows() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		// Eleven orders go to member 2. The extra one addressed to member 5 must never show in
		// member 2's list.
		for (int i = 1; i <= 11; i++)
			s.insert("outwork_tickets", "ticket_id", new JSONObject().put("member_id", "1").put("to_member_id", "2")
					.put("content", "工单" + i).put("add_date", StandIn.now()));
		s.insert("outwork_tickets", "ticket_id", new JSONObject().put("member_id", "1").put("to_member_id", "5")
				.put("content", "别人的").put("add_date", StandIn.now()));
		LegWorkActivity a = open(46); // as the work-order push opens it
		// The first page holds 10 rows, and index 1 is the newest order because index 0 is the
		// title.
		List<String> orders = page(a, 10);
		assertEquals("工单11|派单人：张三", orders.get(1));
		ListView l = (ListView) shown(a).getView().findViewById(R.id.listview);
		// The tenth row's ticket id is the cursor that the request for the next page must carry.
		int tenth = ((WorkOrder) l.getAdapter().getItem(9)).getTicket_id();
		// Selecting the last row triggers loading older rows. That brings the list to 13, and the
		// last row sits at index 13 after the title.
		l.setSelection(9);
		assertEquals("上门安装打卡机|派单人：张三", page(a, 13).get(13));
		assertTrue(s.seen.stream().anyMatch(r -> String.valueOf(tenth).equals(r.params.get("min_ticket_id"))));
		menu(a, 1);
		assertEquals("[通知, 外勤报告周五前提交|李四|0, 下午回访城东客户|李四、赵六|2]", page(a, 2).toString());
		menu(a, 3);
		assertEquals("[报告, 拜访王总，已签意向书|北京市朝阳区示例大街1号]", page(a, 1).toString());
		menu(a, 0); // no position today
		assertTrue(idleUntil(() -> ((TrackFragment) shown(a)).mNoDataView != null));
		assertEquals(View.VISIBLE, ((TrackFragment) shown(a)).mNoDataView.getVisibility());
	}

	@Test
	public void aReportIsCheckedThenSentWithTextAddressAndPhotosAndListed() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		LegWorkActivity a = open(0);
		menu(a, 3);
		page(a, 1);
		shown(a).getView().findViewById(R.id.head_right).performClick();
		NewReportActivity f = next(a);
		View send = f.findViewById(R.id.head_right);
		// The active network is saved so it can be restored after the offline check.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		send.performClick();
		assertEquals("网络未连接!", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		send.performClick();
		// Network is back but there is still no position, so the location check is the next one to
		// stop the send.
		assertEquals("请等待定位完成", ShadowToast.getTextOfLatestToast());
		// the device had no position: the fix came without one; the refresh link locates again
		assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("legwork").stream().anyMatch(l -> l.msg.startsWith("locType"))));
		locateAt(39.9219, 116.4436, "北京市朝阳区示例路8号");
		f.findViewById(R.id.new_report_txt_refresh).performClick();
		assertTrue(idleUntil(() -> text(f, R.id.new_report_txt_address).length() > 0));
		send.performClick();
		assertEquals("请输入汇报情况", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.new_report_edit_content)).setText("客户验收通过");
		send.performClick();
		assertEquals("请上传至少一张照片", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) f.findViewById(R.id.upload_gridview);
		// A helper view whose click taps the grid's last slot ("+") and picks the first chooser
		// entry, so takePicture can drive the photo flow.
		View plus = new View(f); // "+" (the last slot), then 拍照 in the chooser
		plus.setOnClickListener(v -> {
			grid.performItemClick(null, grid.getCount() - 1, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		});
		for (int i = 0; i < 4; i++)
			takePicture(f, plus);
		assertEquals(4, grid.getCount()); // four photos, no "+" left
		assertEquals(View.VISIBLE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.img_del).getVisibility());
		// Removing one of four photos leaves three photos plus "+" at index 3, and the "+" slot
		// hides its delete icon.
		grid.performItemClick(null, 0, 0); // a tapped photo goes, "+" comes back
		assertEquals(View.GONE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.img_del).getVisibility());
		send.performClick();
		assertTrue(idleUntil(f::isFinishing));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// Index 1 because member 2 already had one report, the row seen when page(a, 1) ran.
		JSONObject r = s.rows("outwork_reports", x -> "2".equals(x.optString("member_id"))).get(1);
		assertEquals("客户验收通过 北京市朝阳区示例路8号 116.4436 39.9219 3", r.getString("content") + " " + r.getString("address") + " "
				+ r.getDouble("longitude") + " " + r.getDouble("latitude") + " " + r.getInt("photos"));
		assertEquals("客户验收通过|北京市朝阳区示例路8号", page(a, 2).get(1)); // the list reloaded, newest first
	}

	@Test
	public void aNoticeIsComposedAsFarAsTheScreenGoes() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		LegWorkActivity a = open(45);
		page(a, 2);
		shown(a).getView().findViewById(R.id.head_right).performClick();
		NoticesCreateActivity c = next(a);
		// The notice form opens with its title and a default receiver already filled in.
		assertEquals("通知 张三a", text(c, R.id.head_title) + " " + text(c, R.id.notices_create_receiver));
		// If the count of requests StandIn has seen is unchanged after confirming, nothing was
		// sent.
		int asked = s.seen.size();
		c.findViewById(R.id.head_right).performClick(); // confirm: the screen has nothing to send yet
		idle();
		assertFalse(c.isFinishing());
		assertEquals(asked, s.seen.size());
		c.findViewById(R.id.head_left).performClick();
		assertTrue(c.isFinishing());
	}

	@Test
	public void anExpiredSessionIsToldAndTheListStaysEmpty() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		// Clearing the sessions makes the signed-in token unknown, so the server rejects the list
		// request.
		s.sessions.clear();
		LegWorkActivity a = open(46);
		assertTrue(idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, ((ListView) shown(a).getView().findViewById(R.id.listview)).getAdapter().getCount());
	}
}
