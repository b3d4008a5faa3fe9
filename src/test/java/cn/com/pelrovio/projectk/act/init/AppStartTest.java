/*
 * Walks the launch path from AppStart. After the splash's delay it finishes and starts the guide,
 * login or the main screen, depending on whether the guide was seen for this version and whether a
 * member is signed in. Tests run the splash through a two-second idle and read which activity was
 * started next.
 */
package cn.com.pelrovio.projectk.act.init;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: splash, the guide once per version, then login or (signed in) the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** The splash as the launcher shows it, run to its end (the 1.5 s fade). */
	static Activity splash() {
		Activity a = Robolectric.buildActivity(AppStart.class).setup().get();
		// Two seconds outlast the fade, so the splash has finished and started its successor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return a;
	}

	@Test
	public void firstRunShowsGuideThenLoginAndLaterStartsSkipIt() throws Exception {
		Activity a = splash();
		assertTrue(a.isFinishing());
		GuideActivity guide = next(a);
		// The guide must report 5 from tapStart, start Login and finish.
		assertEquals(5, tapStart(guide));
		assertEquals(Login.class.getName(), started(guide));
		assertTrue(guide.isFinishing());
		// same version now: no guide, and nobody signed in
		assertEquals(Login.class.getName(), started(splash()));
	}

	@Test
	public void savedNameAndTokenSignInWithoutLogin() throws Exception {
		signIn(standIn(), "2");
		// Writing the version code marks the guide as seen, so the splash goes straight to the
		// main screen.
		UserPreferenceUtil.getInstance().writeVersionCode(RuntimeEnvironment.getApplication());
		assertEquals(MainActivity.class.getName(), started(splash()));
	}

	@Test
	public void signedInUserGoesFromGuideToMainScreen() throws Exception {
		// Without a written version code the guide still shows, but its end leads to the main
		// screen because a member is signed in.
		signIn(standIn(), "2");
		GuideActivity guide = next(splash());
		assertEquals(5, tapStart(guide));
		assertEquals(MainActivity.class.getName(), started(guide));
	}
}
