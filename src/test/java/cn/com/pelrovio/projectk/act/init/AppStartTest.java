package cn.com.pelrovio.projectk.act.init;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return a;
	}

	/** The guide's start button: the one view added to the last page. */
	static void tapStart(GuideActivity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewPage);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4, true); // swiped there (a jump reads as a push past the end, which leaves too)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(guide).peekNextStartedActivity());
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			if (page.getChildCount() == 2)
				page.getChildAt(1).performClick();
		}
	}

	@Test
	public void firstRunShowsGuideThenLoginAndLaterStartsSkipIt() throws Exception {
		Activity a = splash();
		assertTrue(a.isFinishing());
		GuideActivity guide = next(a);
		tapStart(guide);
		assertEquals(Login.class.getName(), started(guide));
		assertTrue(guide.isFinishing());
		// same version now: no guide, and nobody signed in
		assertEquals(Login.class.getName(), started(splash()));
	}

	@Test
	public void savedNameAndTokenSignInWithoutLogin() throws Exception {
		signIn(standIn(), "2");
		UserPreferenceUtil.getInstance().writeVersionCode(RuntimeEnvironment.getApplication());
		assertEquals(MainActivity.class.getName(), started(splash()));
	}

	@Test
	public void signedInUserGoesFromGuideToMainScreen() throws Exception {
		signIn(standIn(), "2");
		GuideActivity guide = next(splash());
		tapStart(guide);
		assertEquals(MainActivity.class.getName(), started(guide));
	}
}
