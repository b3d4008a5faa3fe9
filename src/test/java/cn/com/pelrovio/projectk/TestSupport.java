package cn.com.pelrovio.projectk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.StandIn;

/** What the tests share: the stand-in backend (fresh from its seed), waiting for answers, a signed-in member, the next screen. */
public final class TestSupport {
	private TestSupport() {
	}

	/** The stand-in, started once per JVM and put back to its seed. */
	public static StandIn standIn() throws Exception {
		StandIn s = StandIn.start();
		s.reset();
		return s;
	}

	/** Runs the main looper's due work until done holds (a request's answer has been delivered) or 20 s pass. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Signs the member in as a finished login leaves the app (saved name and token, user info loaded). */
	public static String signIn(StandIn s, String memberId) throws Exception {
		JSONObject member = s.row("members", "member_id", memberId);
		String token = s.newToken(memberId), email = member.getString("email");
		UserPreferenceUtil.getInstance().getUserPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("UN", email)
				.putString("TOKEN", token + "~" + Basic_Util.getInstance().MD5_Encryption(email)).commit();
		Field cached = Login_util.class.getDeclaredField("LoginToken");
		cached.setAccessible(true);
		cached.set(null, null);
		GlobalVar.UserInfo.insertData(member);
		return token;
	}

	/** Builds the screen that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
