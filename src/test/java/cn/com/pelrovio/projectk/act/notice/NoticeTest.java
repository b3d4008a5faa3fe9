/*
 * Covers notices (list, detail web view, publishing, home-message entry) and pay slips (list,
 * detail, delete, notification counts). Each screen is reached the way a user reaches it: through
 * the home grid built by EntranceViewFactory_2, or through the intent AppMessageID2Str makes from
 * a home message. The refreshable list has one extra leading position, so the helpers map row n to
 * adapter position n + 1 and count one less. failingFromGrid and refreshesAndPagesOn check that a
 * list whose first load failed recovers, both on refresh and on paging.
 */
package cn.com.pelrovio.projectk.act.notice;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.main.EntranceViewFactory_2;
import cn.com.pelrovio.projectk.domain.Main_Function;
import cn.com.pelrovio.projectk.domain.Noticeslist_bean;
import cn.com.pelrovio.projectk.domain.PushNotification;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;
import cn.com.pelrovio.projectk.gl.AppMessageID2Str;
import cn.com.pelrovio.projectk.gl.FunctionList;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.pelrovio.gouuse.attendance.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Test
	public void noticeListLoadsRefreshesAndPagesToTheEnd() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		for (int i = 0; i < 10; i++)
			notice(s, "通知" + i);
		NoticeAct a = fromGrid("公告");
		PullToRefreshListView list = a.findViewById(R.id.notice_listview);
		assertTrue(idleUntil(() -> rows(list) == 10));
		// The newest notice is listed first, and the date column keeps only the day part of
		// create_date.
		assertEquals("通知9", text(list, 0, R.id.username));
		assertEquals("发布人:张三", text(list, 0, R.id.content));
		assertEquals("2015-10-20", text(list, 0, R.id.time_content));
		notice(s, "加班安排");
		pull(list, 1);
		assertTrue(idleUntil(() -> "加班安排".equals(text(list, 0, R.id.username))));
		// A pull down reloads the first page, so the new notice goes on top while the count stays
		// at ten.
		assertEquals(10, rows(list));
		pull(list, -1);
		// A pull up appends the next page: the eleven inserted notices plus the two present from
		// the start make thirteen.
		assertTrue(idleUntil(() -> rows(list) == 13));
		assertEquals("国庆放假通知", text(list, 12, R.id.username));
		pull(list, -1);
		// A further pull up finds nothing more: a toast, and the count is unchanged.
		assertTrue(idleUntil(() -> "没有更多数据!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(13, rows(list));
	}

	@Test
	public void failedLoadShowsFailurePictureAndARefreshBringsTheListBackWithPaging() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		NoticeAct a = failingFromGrid(s, "announce/lists", "公告");
		View text = failure(a);
		assertTrue(text.isShown());
		// The failure picture is the first child of the parent that holds the failure text.
		ImageView pic = (ImageView) ((ViewGroup) text.getParent()).getChildAt(0);
		assertEquals(R.drawable.pub_connectfailed, shadowOf(pic.getDrawable()).getCreatedFromResId());
		// The next page after a reload is asked for by min_id.
		refreshesAndPagesOn(s, a.findViewById(R.id.notice_listview), "min_id", "1");
	}

	@Test
	public void openNoticeShowsTitlePublisherTimeAndBody() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		NoticeAct a = fromGrid("公告");
		PullToRefreshListView list = a.findViewById(R.id.notice_listview);
		assertTrue(idleUntil(() -> rows(list) == 2));
		click(list, 0);
		NoticeDetialAct d = next(a);
		// The web view is filled only after the detail request answers.
		assertTrue(idleUntil(() -> shadowOf(webView(d)).getLastLoadDataWithBaseURL() != null));
		assertEquals("新考勤制度", ((TextView) d.findViewById(R.id.notice_detial_title)).getText().toString());
		assertEquals("发布人:张三", ((TextView) d.findViewById(R.id.notice_detial_publisher)).getText().toString());
		assertEquals("2015-10-12 09:30:00", ((TextView) d.findViewById(R.id.notice_detial_time)).getText().toString());
		assertEquals("<p>自下周起使用手机签到。</p><img src=\"http://www.app.example/stock/background_1.png\">",
				shadowOf(webView(d)).getLastLoadDataWithBaseURL().data);
		// The loading dialog is closed once the detail is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// another company's notice: the server's refusal is shown and the spinner stops
		Noticeslist_bean other = new Noticeslist_bean();
		other.setAnnounce_id("3");
		// Notice 3 belongs to another company, so the server refuses it; the refusal text is
		// toasted and nothing is loaded.
		NoticeDetialAct o = Robolectric.buildActivity(NoticeDetialAct.class,
				new Intent().putExtra("NoticeBean", other).putExtra("sendMemberName", "王五")).setup().get();
		assertTrue(idleUntil(() -> "数据不存在或已被删除".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(webView(o)).getLastLoadDataWithBaseURL());
	}

	@Test
	public void backFromATappedPictureShowsTheNoticeAgainAndOnlyBackDoesSo() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		Noticeslist_bean n = new Noticeslist_bean();
		n.setAnnounce_id("2");
		NoticeDetialAct d = Robolectric.buildActivity(NoticeDetialAct.class,
				new Intent().putExtra("NoticeBean", n).putExtra("sendMemberName", "张三")).setup().get();
		ShadowWebView w = shadowOf(webView(d));
		assertTrue(idleUntil(() -> w.getLastLoadDataWithBaseURL() != null));
		w.pushEntryToHistory("about:blank"); // each page shown is a history entry, as a WebView keeps them
		String pic = "http://www.app.example/stock/background_1.png";
		((NoticeDetialAct.JavascriptInterface) w.getJavascriptInterface("imagelistner")).openImage(pic);
		idle();
		// The tapped picture is loaded into the same web view, replacing the notice.
		assertEquals(pic, webView(d).getUrl());
		w.pushEntryToHistory(pic);
		// Keys other than back leave the web view's history alone.
		d.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, w.getGoBackInvocations());
		// While the picture shows, back goes back once and the key is consumed.
		assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, w.getGoBackInvocations());
		w.pushEntryToHistory("about:blank"); // the notice shown again
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			d.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		// With the notice shown again, back no longer goes back in the web view; it finishes the
		// screen instead.
		assertEquals(1, w.getGoBackInvocations());
		assertTrue(d.isFinishing());
	}

	@Test
	public void publishOnlyWithRightRefusesEmptyAndListsTheNewNoticeOnTopAndTellsTheOthers() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		// Member 2 may not publish, so the publish button is hidden.
		assertEquals(View.INVISIBLE, fromGrid("公告").findViewById(R.id.title_right).getVisibility());
		signIn(s, "1");
		NoticeAct a = fromGrid("公告");
		PullToRefreshListView list = a.findViewById(R.id.notice_listview);
		assertTrue(idleUntil(() -> rows(list) == 2));
		a.findViewById(R.id.title_right).performClick();
		Notice_New n = next(a);
		((EditText) n.findViewById(R.id.notice_publish_title)).setText("周会");
		n.findViewById(R.id.title_right).performClick();
		// A title without content is refused with a toast, and the screen stays open.
		assertEquals("请填写公告信息！", ShadowToast.getTextOfLatestToast());
		((EditText) n.findViewById(R.id.notice_publish_content)).setText("周五下午三点开会");
		n.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(n::isFinishing));
		// Exactly one notice with this title is stored, so the refused attempt sent nothing.
		assertEquals(1, s.rows("announces", r -> "周会".equals(r.optString("title"))).size());
		// Feeding the publisher's result back makes the list reload with the new notice on top.
		shadowOf(a).receiveResult(n.getIntent(), shadowOf(n).getResultCode(), null);
		assertTrue(idleUntil(() -> "周会".equals(text(list, 0, R.id.username))));
		// the others in the company are told: a home message and a push, each opening the notice
		List<JSONObject> told = s.rows("messages", r -> r.optInt("type_id") == 15 && r.optString("content").contains("周会"));
		// Messages of type 15 reach every other member of the company, and the publisher is left
		// out.
		assertEquals("[2, 3, 5]", String.valueOf(told.stream().map(r -> r.optInt("member_id")).sorted().toList()));
		signIn(s, "2");
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		String content = told.stream().filter(r -> "2".equals(r.optString("member_id"))).findFirst().get().getString("content");
		assertTrue(AppMessageID2Str.getMessage(0, 15, content).endsWith("发布公告：周会"));
		// AppMessageID2Str turns the stored message content into its display text and into the
		// intent that opens the notice.
		Intent i = AppMessageID2Str.enterToDetial(home, 0, 15, content);
		NoticeDetialAct d = Robolectric.buildActivity(NoticeDetialAct.class, i).setup().get();
		assertTrue(idleUntil(() -> shadowOf(webView(d)).getLastLoadDataWithBaseURL() != null));
		assertEquals("发布人:张三", ((TextView) d.findViewById(R.id.notice_detial_publisher)).getText().toString());
		// The body is loaded exactly as published, without markup added.
		assertEquals("周五下午三点开会", shadowOf(webView(d)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void paySlipsListOpenDelete() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		SalarysheetAct a = fromGrid("工资条");
		PullToRefreshListView list = a.findViewById(R.id.notice_listview);
		assertTrue(idleUntil(() -> rows(list) == 2));
		assertEquals("2015年9月工资条", text(list, 0, R.id.username));
		assertEquals("张三", text(list, 0, R.id.content));
		click(list, 0);
		SalarysheetDetialAct d = next(a);
		assertEquals("2015年9月工资条", d.tv_Title.getText().toString());
		// Four slip rows: the name is in the first row and the net pay in the last.
		assertSlip(d, 4, "姓名:", "李四", "实发:", "5650");
		d.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(d::isFinishing));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The delete request removed the row on the server.
		assertNull(s.row("wages", "wage_list_id", "2"));
		shadowOf(a).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
		// The list drops the deleted slip when the result comes back, without waiting for a
		// reload.
		assertEquals(1, rows(list));
		assertEquals("2015年8月工资条", text(list, 0, R.id.username));
		pull(list, 1);
		// Waits for the reload request (the third one seen) and for the pull view's first child to
		// shrink back to height zero, so the count is read after the refresh has settled.
		assertTrue(idleUntil(() -> s.seen.size() == 3 && list.getChildAt(0).getLayoutParams().height == 0));
		assertEquals(1, rows(list));
	}

	@Test
	public void paySlipReloadThatFailsLeavesAListThatPagesAgainOnTheNextReload() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		SalarysheetAct a = failingFromGrid(s, "wage/index", "工资条");
		// Pay slips page by offset: after two rows the next page starts at 2.
		refreshesAndPagesOn(s, a.findViewById(R.id.notice_listview), "offset", "2");
	}

	@Test
	public void paySlipByWageIdAloneDeletesNothingWhileItsDetailIsNotLoaded() throws Exception {
		StandIn s = standIn();
		signIn(s, "3");
		// The detail request gets no usable answer; the real handler is restored in finally.
		StandIn.Handler detail = s.on("wage/detail", req -> null); // the server does not answer
		try {
			SalarysheetDetialAct d = Robolectric.buildActivity(SalarysheetDetialAct.class,
					new Intent().putExtra("wage_id", "2")).setup().get();
			assertTrue(idleUntil(() -> "加载失败,请稍后再试...".equals(ShadowToast.getTextOfLatestToast())));
			d.findViewById(R.id.title_right).performClick();
			idle();
			// With the detail never loaded, delete sends no request for this wage id.
			assertFalse(s.seen.stream().anyMatch(r -> r.path.equals("/api/wage/delete")));
		} finally {
			s.on("wage/detail", detail);
		}
		assertNotNull(s.row("wages", "wage_list_id", "2"));
	}

	@Test
	public void paySlipByWageIdAloneFromHomeMessageLoadsItsDetail() throws Exception {
		StandIn s = standIn();
		signIn(s, "3");
		// the back office issues pay run 2: 王五 is told
		String content = s.notify("3", 9, 20, new JSONObject().put("member_name", "张三").put("wage_id", 2)
				.put("content", "2015年9月工资条")).getString("content");
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		// The message's intent carries the wage id alone, so the detail must load everything else
		// itself.
		Intent i = AppMessageID2Str.enterToDetial(home, 9, 20, content);
		SalarysheetDetialAct d = Robolectric.buildActivity(SalarysheetDetialAct.class, i).setup().get();
		// The slip list becomes visible only once the detail has loaded.
		assertTrue(idleUntil(() -> d.findViewById(R.id.salary_list).getVisibility() == View.VISIBLE));
		assertEquals("2015年9月工资条", d.tv_Title.getText().toString());
		assertSlip(d, 3, "姓名:", "王五", "实发:", "7000");
	}

	@Test
	public void paySlipListClearsPaySlipCountsNotNotices() throws Exception {
		StandIn s = standIn();
		signIn(s, "2");
		NotificationUtil u = NotificationUtil.getInstance(RuntimeEnvironment.getApplication());
		// Cleared so the counts below come only from the two notifications added here.
		u.clearAllNotifications();
		// Each pair is an app id and a sub id: the notice notification (1000, 15) and the pay slip
		// notification (9, 20).
		for (int[] id : new int[][] { { 1000, 15 }, { 9, 20 } }) {
			PushNotification p = new PushNotification();
			p.setApp_id(id[0]);
			p.setSub_id(id[1]);
			u.addPushNotification(p);
		}
		fromGrid("工资条");
		assertNull(count(u, 9, 20));
		// Opening the pay slip list clears only its own count; the notice count stays at "1".
		assertEquals("1", count(u, 1000, 15));
	}

	// ---- helpers ----

	/** Opens a home grid entry as the home page lists them (the three fixed ones and the installed 工资条). */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T fromGrid(String name) throws Exception {
		// A bare activity is enough as the context for the home grid and as the starter of the
		// next screen.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		List<Main_Function> f = FunctionList.fuctionlist;
		View page = (View) new EntranceViewFactory_2(home, Arrays.asList(f.get(0), f.get(1), f.get(2), f.get(6)))
				.getViewPagerAdapter().instantiateItem(new ViewPager(home), 0);
		ArrayList<View> found = new ArrayList<>();
		page.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		return (T) next(home);
	}

	/** Opens a grid entry while the server does not answer its list, once the failure picture shows. */
	private static <T extends Activity> T failingFromGrid(StandIn s, String path, String name) throws Exception {
		// The route fails until the failure picture shows, then is restored so a later reload
		// succeeds.
		StandIn.Handler h = s.on(path, req -> null);
		try {
			T a = fromGrid(name);
			assertTrue(idleUntil(() -> failure(a) != null));
			return a;
		} finally {
			s.on(path, h);
		}
	}

	private static void notice(StandIn s, String title) throws Exception {
		// Every notice belongs to company 1 and is published by member 1, with the title repeated
		// in the body.
		s.insert("announces", "announce_id", new JSONObject().put("company_id", "1").put("member_id", "1").put("title", title)
				.put("create_date", "2015-10-20 08:00:00").put("content", "<p>" + title + "</p>"));
	}

	/** A user's pull on the list: down (1) from its top, or up (-1) at its end. */
	private static void pull(PullToRefreshListView p, int dir) throws Exception {
		ListView l = p.getRefreshableView();
		if (dir < 0) {
			// A pull up needs the list at its end, so the last row is selected and the layout is
			// allowed to settle first.
			l.setSelection(l.getCount() - 1);
			idle();
		}
		float y = 300;
		// The touch starts at y 300 and moves 40, then 400 pixels in the pull's direction: down to
		// 340 and 700, or up to 260 and -100.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			p.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, y + dir * e[1], 0));
	}

	/** After a failure: a pull-down brings the two rows back, and a pull-up asks for the page after them. */
	private static void refreshesAndPagesOn(StandIn s, PullToRefreshListView list, String param, String from) throws Exception {
		pull(list, 1);
		assertTrue(idleUntil(() -> rows(list) == 2));
		// The list is shown again in the place the failure text took.
		assertTrue(list.getRefreshableView().isShown());
		pull(list, -1); // load-more works again after the failure
		assertTrue(idleUntil(() -> "没有更多数据!".equals(ShadowToast.getTextOfLatestToast())));
		// The last request seen is the load-more request, so its paging parameter is checked
		// there.
		assertEquals(from, s.seen.get(s.seen.size() - 1).params.get(param));
	}

	private static int rows(PullToRefreshListView p) {
		// Minus the extra leading position, leaving only the data rows.
		return p.getRefreshableView().getCount() - 1;
	}

	private static String text(PullToRefreshListView p, int row, int id) {
		ListView l = p.getRefreshableView();
		// getView with no view to reuse builds a fresh row, so rows that are off screen can be
		// read too.
		return ((TextView) l.getAdapter().getView(row + 1, null, l).findViewById(id)).getText().toString();
	}

	private static void click(PullToRefreshListView p, int row) {
		ListView l = p.getRefreshableView();
		l.performItemClick(l.getAdapter().getView(row + 1, null, l), row + 1, row + 1);
	}

	private static void assertSlip(SalarysheetDetialAct d, int n, String k0, String v0, String kl, String vl) {
		ListView l = d.findViewById(R.id.salary_list);
		assertEquals(n, l.getAdapter().getCount());
		String[] at = { k0, v0, kl, vl };
		for (int i = 0; i < 4; i++) {
			// Entries 0 and 1 are read from the first row and entries 2 and 3 from the last; with
			// n = 4 that is rows 0 and 3, even entries being keys and odd ones values.
			View row = l.getAdapter().getView(i < 2 ? 0 : n - 1, null, l);
			assertEquals(at[i], ((TextView) row.findViewById(i % 2 == 0 ? R.id.salary_list_item_key
					: R.id.salary_list_item_value)).getText().toString());
		}
	}

	private static String count(NotificationUtil u, int app, int sub) {
		SlideMenuBean b = new SlideMenuBean();
		b.setMessageAppID(String.valueOf(sub));
		// setNotificationCount writes the count for this app and sub into the bean's message; null
		// means no count is left.
		u.setNotificationCount(app, Arrays.asList(b));
		return b.getMessage();
	}

	/** The failure text the list shows in its place, when shown. */
	private static View failure(Activity a) {
		ArrayList<View> found = new ArrayList<>();
		// Only the list view is searched, where the failure text takes the list's place.
		a.findViewById(R.id.notice_listview).findViewsWithText(found, "网络加载失败,请尝试刷新!", View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	private static android.webkit.WebView webView(Activity a) {
		return a.findViewById(R.id.notice_detial_content);
	}
}
