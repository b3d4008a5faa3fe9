/*
 * Robolectric tests of push delivery end to end. Member 1 is signed in and MainActivity binds the
 * push service, which connects to the StandIn socket.io. Each test then has the StandIn send a
 * notify or pm_channel push, and checks the system notification and the screen its tap opens.
 * ImplicitBind lets the implicit bind through at the app's target SDK. setUp waits for the
 * connection and tearDown for the disconnect, so every test starts with exactly one live
 * connection and leaves none behind.
 */
package cn.com.pelrovio.projectk.service;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static cn.com.pelrovio.projectk.act.kaoqin.KaoqinTest.shown;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import cn.com.pelrovio.projectk.TestSupport;
import cn.com.pelrovio.projectk.act.clocking.LeaveFragment;
import cn.com.pelrovio.projectk.act.clocking.WaitMeApprovalListFragment;
import cn.com.pelrovio.projectk.act.clocking.WorkRecordFragment;
import cn.com.pelrovio.projectk.act.contacts.ContactsAct;
import cn.com.pelrovio.projectk.act.kaoqin.ClockingAct;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.act.notice.NoticeDetialAct;
import cn.com.pelrovio.projectk.act.notice.SalarysheetDetialAct;
import cn.com.pelrovio.projectk.act.person.PersonMessageAct;
import cn.com.pelrovio.projectk.act.person.PersonMessageList;
import cn.com.pelrovio.projectk.act.schedule.ScheduleActivity;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushServiceRemoteTest.ImplicitBind.class)
public class PushServiceRemoteTest {
	/** The platform's rule for MainActivity's implicit bind: refused only from target SDK 21 on (the app targets 19). */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitBind extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			// The target SDK is read from the running application's info, so the check follows
			// whatever the manifest declares.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(intent);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn s;
	private ActivityController<MainActivity> main;

	/** Member 1 signed in: MainActivity fetches socket/message_config and binds the service, which connects. */
	@Before
	public void setUp() throws Exception {
		s = standIn();
		signIn(s, "1");
		// Push is switched on before MainActivity starts, because the connection follows this
		// setting, as the switch test shows.
		UserPreferenceUtil.getInstance().writePushSetting(app, true);
		ActivityManager.instant = null;
		// Set before MainActivity is built and cleared in tearDown, so it covers only this test's
		// bind.
		System.setProperty("robolectric.bindRealServices", "true");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// setUp fails unless member 1's socket connects.
		assertTrue(idleUntil(() -> s.socketIo.connected("1")));
	}

	@After
	public void tearDown() throws Exception {
		// Destroying MainActivity ends the binding. The wait gives the socket time to close before
		// the next test connects, and its result is not asserted.
		main.destroy();
		idleUntil(() -> !s.socketIo.connected("1"));
		System.clearProperty("robolectric.bindRealServices");
	}

	private boolean asked(String path, String param, String value) throws Exception {
		// Polls the request log for an /api/ call whose parameter has exactly that value, and
		// returns false if none arrives.
		return idleUntil(() -> s.seen.stream().anyMatch(r -> r.path.equals("/api/" + path) && value.equals(r.params.get(param))));
	}

	private static JSONObject json(Object... kv) throws Exception {
		// Pairs alternating keys and values: json("a", 1, "b", 2) gives {"a":1,"b":2}. An odd
		// count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
		// ClassCastException.
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	@Test
	public void noticePushOpensThatNotice() throws Exception {
		// The arguments are member, app, sub and body; app 0 with sub 15 is a notice.
		s.notify("1", 0, 15, json("announce_id", 7, "title", "放假通知", "add_date", "2015-06-01", "send_member_name", "李四"));
		s.notify("1", 0, 15, json("announce_id", 8, "title", "开会通知", "add_date", "2015-06-02", "send_member_name", "王五"));
		assertTrue(idleUntil(() -> notification("王五发布了公告") != null));
		// The first notice is tapped after the second has been shown, so each notice keeps its own
		// notification and the tap opens notice 7.
		NoticeDetialAct act = tapNotification(main.get(), "李四发布了公告");
		assertEquals("放假通知", text(act, R.id.notice_detial_title));
		assertTrue(asked("announce/get_content", "announce_id", "7"));
	}

	@Test
	public void paySlipPushOpensThatPaySlip() throws Exception {
		s.notify("1", 9, 20, json("wage_id", 12, "member_name", "李四", "content", "6月工资条"));
		TestSupport.<SalarysheetDetialAct>tapNotification(main.get(), "李四向你发送了6月工资条");
		assertTrue(asked("wage/detail", "wage_id", "12"));
	}

	@Test
	public void attendancePushesOpenTheirVersionsScreen() throws Exception {
		s.notify("1", 3, 12, json("type", 2, "leave_name", "补卡", "leave_member_name", "张三", "checking_unusual_apply_date", "2015-06-03"));
		// This push opens ClockingAct from the clocking package, not the kaoqin one, on
		// WorkRecordFragment, and passes the date on.
		cn.com.pelrovio.projectk.act.clocking.ClockingAct v1 = tapNotification(main.get(), "您的补卡申请已被张三拒绝");
		assertEquals(WorkRecordFragment.class, shown(v1).getClass());
		assertEquals("2015-06-03", v1.getIntent().getStringExtra("date"));
		s.notify("1", 23, 80, json("leave_name", "请假", "leave_member_name", "李四"));
		ClockingAct v2 = tapNotification(main.get(), "李四申请了请假");
		assertEquals(WaitMeApprovalListFragment.class, shown(v2).getClass());
		// an attendance push without the name it shows is dropped
		s.notify("1", 23, 75, json("type", 1, "leave_name", "请假"));
		s.notify("1", 23, 76, json("type", 1, "leave_name", "加班", "leave_member_name", "王五"));
		assertTrue(idleUntil(() -> notification("您的加班申请已被王五最终审核通过") != null));
		// The push without a name added nothing: the two tapped notifications and the last one
		// make three.
		assertEquals(3, notifications().size());
	}

	@Test
	public void schedulePushOpensSchedule() throws Exception {
		s.notify("1", 0, 26, json("type", 1, "member_name", "李四", "title", "周会"));
		assertNotNull(TestSupport.<ScheduleActivity>tapNotification(main.get(), "李四给你分享了一个日程"));
	}

	@Test
	public void groupJoinPushIsShown() throws Exception {
		s.notify("1", 0, 16, json("member_name", "李四", "group_name", "销售组", "add_date", "2015-06-01"));
		assertNotNull(TestSupport.<ContactsAct>tapNotification(main.get(), "李四将你加入了群组销售组"));
	}

	@Test
	public void privateMessagePushPostsNewPmUnlessConversationOpen() throws Exception {
		s.push("1", "pm_channel", json("from_member_id", "2", "from_member_name", "李四", "send_date", StandIn.now()));
		assertNotNull(TestSupport.<PersonMessageList>tapNotification(main.get(), "李四给你发了一条私信"));
		assertEquals("新私信", notification("李四给你发了一条私信").extras.getString(Notification.EXTRA_TITLE));
		// the conversation open: no notification for its messages
		Robolectric.buildActivity(PersonMessageAct.class, new Intent().putExtra("Member_id", "2")).setup();
		s.push("1", "pm_channel", json("from_member_id", "2", "from_member_name", "李四", "send_date", StandIn.now()));
		s.notify("1", 0, 16, json("member_name", "李四", "group_name", "销售组", "add_date", "2015-06-01"));
		// Of the two later pushes, only the group join adds a notification. The extra idle shows
		// that no late one follows.
		assertTrue(idleUntil(() -> notifications().size() == 2));
		idle();
		assertEquals(2, notifications().size());
	}

	@Test
	public void pushSwitchOffDisconnectsOnReconnects() throws Exception {
		// The push switch sits in the More tab, which is opened first.
		main.get().findViewById(R.id.rb_more).performClick();
		idle();
		main.get().findViewById(R.id.main_set_push_switch).performClick();
		assertFalse(UserPreferenceUtil.getInstance().getPushSetting(app));
		assertTrue(idleUntil(() -> !s.socketIo.connected("1")));
		// Sent while the socket is disconnected, and never shown afterwards: only the push sent
		// after reconnecting appears.
		s.notify("1", 0, 16, json("member_name", "李四", "group_name", "销售组", "add_date", "2015-06-01"));
		main.get().findViewById(R.id.main_set_push_switch).performClick();
		assertTrue(idleUntil(() -> s.socketIo.connected("1")));
		s.notify("1", 0, 16, json("member_name", "王五", "group_name", "研发组", "add_date", "2015-06-01"));
		assertTrue(idleUntil(() -> notification("王五将你加入了群组研发组") != null));
		assertEquals(1, notifications().size());
	}

	@Test
	public void pushRaisesMenuBadgeAndOpeningTheScreenClearsIt() throws Exception {
		ClockingAct act = Robolectric.buildActivity(ClockingAct.class).setup().get();
		// Menu entry 3 is the leave screen, and getMessage holds its badge count as text.
		SlideMenuBean leave = act.menuBeans.get(3);
		JSONObject message = s.notify("1", 23, 75, json("type", 1, "leave_name", "请假", "leave_member_name", "李四"));
		assertTrue(idleUntil(() -> "1".equals(leave.getMessage())));
		assertEquals("1", badge(act, 3));
		menu(act, 3);
		assertEquals(LeaveFragment.class, shown(act).getClass());
		assertNull(leave.getMessage());
		// Opening the screen also sets the pushed message's server status to 1.
		assertTrue(idleUntil(() -> message.optInt("status") == 1));
	}
}
