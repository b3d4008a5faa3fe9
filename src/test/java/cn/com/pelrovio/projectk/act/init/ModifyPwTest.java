/*
 * Drives the forgot-password flow through Robolectric against the StandIn backend. authScreen
 * opens Login and clicks its find-back link to reach ModifyPw_AuthAct, and keeps that screen in
 * auth so the @After hook can cancel its countdown timer. Each test then works the auth screen
 * (phone, texted code, company pick) through to ModifyPw_DoAct. It checks the toasts and what s
 * recorded: s.sms for texts sent, s.seen for requests received and s.sessions for issued tokens.
 */
package cn.com.pelrovio.projectk.act.init;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static cn.com.pelrovio.projectk.act.init.LoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import cn.pelrovio.gouuse.attendance.R;
import java.lang.reflect.Field;
import java.util.Timer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandIn;

/** Forgot password from the login screen: phone, texted code, company, new password twice, then login with it. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPwTest {
	/**
	 * Set by authScreen and read by stopCountdown. It stays null in a test that never reaches the
	 * auth screen, which is why the hook checks it first.
	 */
	ModifyPw_AuthAct auth;

	ModifyPw_AuthAct authScreen() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.init_login_findbackpw).performClick();
		// Assigning auth in the same step as next(login) means stopCountdown can find the timer
		// even when the test fails right after this.
		return auth = next(login);
	}

	/** The screen's countdown runs on past its screen (nothing cancels it): stop it before the next test. */
	@After
	public void stopCountdown() throws Exception {
		// Read by reflection; setAccessible lets the field be read whatever its visibility, and
		// getDeclaredField throws at teardown if the field is renamed.
		Field timer = ModifyPw_AuthAct.class.getDeclaredField("mTimer");
		timer.setAccessible(true);
		if (auth != null && timer.get(auth) != null)
			((Timer) timer.get(auth)).cancel();
	}

	@Test
	public void resetPasswordThenLoginWithIt() throws Exception {
		StandIn s = standIn();
		authScreen();
		click(auth, R.id.register_bt_authcode, R.id.register_phonenumb, "13800000003");
		// The button text matching 1[01]\d means it shows a number from 100 to 119, so the text
		// has gone out and the countdown is live before the second click.
		assertTrue(idleUntil(() -> !s.sms.isEmpty() && text(auth, R.id.register_bt_authcode).matches("1[01]\\d")));
		click(auth, R.id.register_bt_authcode); // counting down: no second text
		Thread.sleep(300);
		// The pause gives a second request time to reach s. Exactly one request in seen proves
		// that the click during the countdown sent nothing.
		assertEquals(1, s.seen.size());
		// Each text is stored as the phone number, a colon and a space, then the code. Cutting
		// that 13-character prefix (11 digits plus ": ") leaves only the code.
		String code = s.sms.get(0).substring("13800000003: ".length());
		tap(auth, R.id.register_bt_next, R.id.register_authcode, code);
		// The number belongs to members of more than one company, so a list is offered. The entry
		// picked decides the member id handed on.
		pick("示例贸易有限公司");
		ModifyPw_DoAct reset = next(auth);
		// The new-password screen receives the picked member's id, 4, as the membersIds extra.
		assertEquals("4", reset.getIntent().getStringExtra("membersIds"));
		tap(reset, R.id.register_bt_next, R.id.register_password, "abc123", R.id.register_repassword, "abc124");
		assertEquals("两次密码不一致，请检查", toast());
		tap(reset, R.id.register_bt_next, R.id.register_repassword, "abc123");
		assertEquals("密码修改成功", toast());
		Intent back = shadowOf(reset).peekNextStartedActivity();
		// FLAG_ACTIVITY_CLEAR_TOP on the intent back to Login removes the reset screens above it
		// from the stack.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Login login = next(reset);
		// The old password must now be refused and the new one accepted.
		login(login, "wangwu@example.com", "123456");
		assertEquals("用户名或密码错误", toast());
		login(login, "wangwu@example.com", "abc123");
		pick("示例科技有限公司");
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// The token saved in prefs is split on '~', and its first part keys s.sessions. The
		// session must belong to member 3, picked from the company list at login, not member 4
		// used for the reset.
		assertEquals("3", s.sessions.get(prefs(login).getString("TOKEN", "").split("~")[0]));
	}

	@Test
	public void badPhoneCodeOrPasswordIsRefused() throws Exception {
		StandIn s = standIn();
		authScreen();
		tap(auth, R.id.register_bt_authcode, R.id.register_phonenumb, "1380000");
		assertEquals("请输入正确的手机号", toast());
		// A seven-digit number is refused on the phone, before any request is sent.
		assertTrue(s.seen.isEmpty());
		// a number nobody has: the message, and the countdown stops so a corrected number can be sent
		// (the button's text is not read: a tick queued behind the stop may still write its number)
		tap(auth, R.id.register_bt_authcode, R.id.register_phonenumb, "13900000009");
		assertEquals("该手机号未注册", toast());
		click(auth, R.id.register_bt_authcode, R.id.register_phonenumb, "13800000001");
		assertTrue(idleUntil(() -> !s.sms.isEmpty()));
		tap(auth, R.id.register_bt_next, R.id.register_authcode, "12");
		assertEquals("请输入正确的验证码", toast());
		// substring(13) drops the same 13-character prefix of number, colon and space as in the
		// other test.
		String code = s.sms.get(0).substring(13);
		tap(auth, R.id.register_bt_next, R.id.register_authcode, "0000"); // texted codes have six digits
		assertEquals("验证码错误或已过期", toast());
		// one company: straight on to the new password
		tap(auth, R.id.register_bt_next, R.id.register_authcode, code);
		ModifyPw_DoAct reset = next(auth);
		// With a single company there is no pick, and membersIds is that one member's id, 1.
		assertEquals("1", reset.getIntent().getStringExtra("membersIds"));
		tap(reset, R.id.register_bt_next);
		// An empty password is refused before any comparison with the repeat.
		assertEquals("请输入密码", toast());
	}
}
