// The app's start on this machine (README: mvn -Pstart test): Robolectric stands in for the phone. It starts the
// stand-in backend, launches the launcher AppStart with its BaseApplication, follows the screens the app starts to
// the login screen (tapping the guide's start button on a first run), saves a screenshot of each to
// target/screenshots and prints which screen shows. With -Dstart.user=… -Dstart.password=… it signs in there too.
package standin;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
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
			Activity from = screen; // a request to the stand-in may still be on its way
			screen = idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null) ? next(from) : null;
		}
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

	private void signIn(Login login) {
		((EditText) login.findViewById(R.id.init_login_username)).setText(System.getProperty("start.user"));
		((EditText) login.findViewById(R.id.init_login_password)).setText(System.getProperty("start.password", ""));
		login.findViewById(R.id.init_login_login).performClick();
	}
}
