// The app's start on this machine (README: mvn -Pstart test): Robolectric stands in for the phone. It starts the
// stand-in backend, launches the launcher AppStart with its BaseApplication, follows the screens the app starts to
// the login screen (tapping the guide's start button on a first run), saves a screenshot of each to
// target/screenshots and prints which screen shows. With -Dstart.user=… -Dstart.password=… it signs in there too.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import cn.com.pelrovio.projectk.act.init.AppStart;
import cn.com.pelrovio.projectk.act.init.GuideActivity;
import cn.com.pelrovio.projectk.act.init.Login;
import cn.pelrovio.gouuse.attendance.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private int shots;

	@Test
	public void start() throws Exception {
		StandIn.start();
		Activity screen = Robolectric.buildActivity(AppStart.class).setup().get();
		for (int step = 0; screen != null && step < 10; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash's 1.5 s fade
			show(screen);
			if (screen instanceof GuideActivity)
				tapStart((GuideActivity) screen);
			if (screen instanceof Login) {
				if (System.getProperty("start.user") == null)
					break;
				signIn((Login) screen);
			}
			if (screen instanceof cn.com.pelrovio.projectk.act.main.MainActivity)
				break;
			screen = next(screen);
		}
	}

	private Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		for (long end = System.currentTimeMillis() + 15000; intent == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50); // a request to the stand-in may still be on its way
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(from).getNextStartedActivity();
		}
		if (intent == null)
			return null;
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", ++shots, screen.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] showing " + screen.getClass().getName() + " (screenshot " + png + ")");
	}

	/** As a person would on a first run: page to the guide's last page and tap its start button. */
	private void tapStart(GuideActivity guide) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.guide_viewPage);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, true); // a jump would also read as a push past the end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Button start = findButton(pager);
		if (start != null)
			start.performClick();
	}

	private static Button findButton(View v) {
		if (v instanceof Button)
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i));
				if (b != null)
					return b;
			}
		return null;
	}

	private void signIn(Login login) {
		((EditText) login.findViewById(R.id.init_login_username)).setText(System.getProperty("start.user"));
		((EditText) login.findViewById(R.id.init_login_password)).setText(System.getProperty("start.password", ""));
		login.findViewById(R.id.init_login_login).performClick();
	}
}
