/*
 * Tests of MainActivity as a whole: tab switching, the back and menu keys, the user header, the
 * weather, and the settings on the more tab. open signs a member in and builds the activity, and
 * HomeTabTest reuses it statically. key sends a key-down straight to onKeyDown. more switches to
 * the more tab and idles so its views exist. pushImage reads which drawable the push switch's
 * background was created from, and that is how the switch's on or off state is checked.
 */
package cn.com.pelrovio.projectk.act.main;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import cn.com.pelrovio.projectk.act.init.Login;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.act.person.PersonInfoAct;
import cn.com.pelrovio.projectk.act.person.PersonScoreList;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The main screen: its tabs, the user header, the weather and the more tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static MainActivity open(StandIn s, String member) throws Exception {
		signIn(s, member);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static boolean key(Activity a, int code) {
		return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void tabsSwitchBackGoesToBackgroundMenuAsksBeforeExit() throws Exception {
		MainActivity a = open(standIn(), "1");
		int[] tabs = { R.id.rb_schedule, R.id.rb_recommend, R.id.rb_more, R.id.rb_home }; // tags 1, 2, 3, 0
		for (int t = 0; t < tabs.length; t++) {
			a.findViewById(tabs[t]).performClick();
			idle();
			for (int i = 0; i < 4; i++) {
				Fragment f = a.getSupportFragmentManager().findFragmentByTag("" + i);
				// Clicking tabs[t] should show only the fragment tagged (t + 1) % 4. For example,
				// the fourth click, rb_home, shows tag 0.
				assertEquals(i == (t + 1) % 4, f != null && f.isVisible());
			}
		}
		// Back is consumed (true) but the activity does not finish.
		assertTrue(key(a, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		// Cancel first, which leaves the app running. Confirm then finishes it.
		for (String button : new String[] { "取消", "确定" }) {
			key(a, KeyEvent.KEYCODE_MENU);
			Dialog d = ShadowDialog.getLatestDialog();
			assertNotNull(find(d.getWindow().getDecorView(), "您将无法收到及时消息,确定退出应用？"));
			tap(d, button);
			assertFalse(d.isShowing());
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void headerShowsCachedInfoThenTheFetchedOneAndAvatarOpensOwnProfile() throws Exception {
		StandIn s = standIn();
		// The server's position differs from the cached one, so the header can be seen changing
		// from one to the other.
		s.row("members", "member_id", "2").put("position_name", "销售经理");
		signIn(s, "2");
		UserPreferenceUtil.getInstance().setUserInfo(RuntimeEnvironment.getApplication(),
				"{\"member_id\":\"2\",\"member_name\":\"李四\",\"position_name\":\"销售代表\"}");
		MainActivity a;
		synchronized (s) { // the stand-in answers once the cached header is checked
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals("销售代表", text(a, R.id.main_txt_position_name));
			// No progress indicator is shown while the cached header is displayed.
			assertEquals(View.GONE, a.findViewById(R.id.main_progress).getVisibility());
		}
		assertTrue(idleUntil(() -> text(a, R.id.main_txt_position_name).equals("销售经理")));
		assertTrue(UserPreferenceUtil.getInstance().getUserInfo(a).contains("销售经理"));
		a.findViewById(R.id.main_img_avator).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertTrue(i.getBooleanExtra("isME", false));
		assertEquals(PersonInfoAct.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void weatherComesForTheDevicesPosition() throws Exception {
		StandIn s = standIn();
		locateAt(39.909, 116.398, "北京市东城区");
		MainActivity a = open(s, "1");
		assertTrue(idleUntil(() -> a.findViewById(R.id.main_lay_weatherlayout).getVisibility() == View.VISIBLE));
		// The weather request sends longitude before latitude, joined by a comma.
		assertTrue(s.seen.stream().anyMatch(r -> r.path.endsWith("weather/index") && "116.398,39.909".equals(r.params.get("location"))));
		assertTrue(text(a, R.id.main_txt_temperature).matches("-?\\d+℃"));
		assertTrue(text(a, R.id.main_txt_city).matches("晴|多云|阴|小雨"));
	}

	static MainActivity more(MainActivity a) {
		a.findViewById(R.id.rb_more).performClick();
		idle();
		return a;
	}

	static int pushImage(MainActivity a) {
		return shadowOf(a.findViewById(R.id.setting_push_switch).getBackground()).getCreatedFromResId();
	}

	@Test
	public void scoreListOpensAndPushSwitchPersists() throws Exception {
		StandIn s = standIn();
		MainActivity a = more(open(s, "1"));
		a.findViewById(R.id.main_set_scorelist).performClick();
		assertEquals(PersonScoreList.class.getName(), started(a));
		assertEquals(R.drawable.botton_kai, pushImage(a));
		a.findViewById(R.id.main_set_push_switch).performClick();
		assertEquals(R.drawable.botton_guan, pushImage(a));
		// Opening a new main screen on the same StandIn still shows the switch off, so the setting
		// was persisted.
		assertEquals(R.drawable.botton_guan, pushImage(more(open(s, "1"))));
		a.findViewById(R.id.main_set_push_switch).performClick();
		assertTrue(UserPreferenceUtil.getInstance().getPushSetting(a));
	}

	@Test
	public void versionCheckSaysUpToDateOrOffersTheNewerOne() throws Exception {
		StandIn s = standIn();
		MainActivity a = more(open(s, "1"));
		assertEquals("V 1.0", text(a, R.id.main_set_versionname));
		a.findViewById(R.id.main_set_version).performClick();
		assertTrue(idleUntil(() -> "当前最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast())));
		// Version 2 is newer than the running 1.0. The description holds a literal backslash-n,
		// which the dialog must show as a line break.
		s.insert("app_versions", null, new JSONObject().put("app", "android").put("version_number", 2)
				.put("download_link", "https://www.checkin.example/download/v2.apk").put("description", "修复问题\\n新增功能"));
		a.findViewById(R.id.main_set_version).performClick();
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(find(d.getWindow().getDecorView(), "发现新版本啦！"));
		assertNotNull(find(d.getWindow().getDecorView(), "修复问题\n新增功能"));
		tap(d, "立即更新");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.checkin.example/download/v2.apk", view.getDataString());
	}

	@Test
	public void anEmptyVersionAnswerIsAConnectionError() throws Exception {
		StandIn s = standIn();
		// on() swaps in a handler that returns an empty body and hands back the previous one,
		// which finally puts back.
		StandIn.Handler real = s.on("version/getVerInfo", req -> new StandIn.Raw("application/json", new byte[0]));
		try {
			MainActivity a = more(open(s, "1"));
			a.findViewById(R.id.main_set_version).performClick();
			assertTrue(idleUntil(() -> a.getString(R.string.toast_public_connecterror).equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			s.on("version/getVerInfo", real);
		}
	}

	@Test
	public void exitOnlyClosesSwitchAccountClearsLocalDataLogsOutAndOpensLogin() throws Exception {
		StandIn s = standIn();
		MainActivity a = more(open(s, "1"));
		a.findViewById(R.id.login_out).performClick();
		tap(ShadowDialog.getLatestDialog(), "退出应用");
		assertTrue(a.isFinishing());
		assertNull(started(a));
		// The current session's token is kept so its removal on the server can be checked.
		String token = s.sessions.keySet().iterator().next();
		// Rebuilt without signing in again: "退出应用" only finished the activity and left the session
		// stored.
		a = more(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Set to 12 so that the reset to -1 on switching account is visible.
		Cakecontrol.setContactCount(a, 12);
		a.findViewById(R.id.login_out).performClick();
		tap(ShadowDialog.getLatestDialog(), "切换账号");
		assertTrue(a.isFinishing());
		assertEquals(Login.class.getName(), started(a));
		assertEquals(-1, Cakecontrol.getContactCount(a));
		assertEquals("", UserPreferenceUtil.getInstance().getUserPreference(a).getString("TOKEN", null));
		assertTrue(idleUntil(() -> !s.sessions.containsKey(token)));
	}
}
