/*
 * Robolectric tests of the picture preview: the list's cached thumbnail is shown at once, the big
 * picture replaces it once downloaded, and GIFs animate frame by frame. open builds the activity
 * from the bmp_thumb and bmp_big extras. width tells the 150-wide thumbnail from the 500-wide big
 * picture, and color samples the current GIF frame.
 */
package cn.com.pelrovio.projectk.pubv.previewImg;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import cn.pelrovio.gouuse.attendance.R;
import com.androidquery.AQuery;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PreViewImageTest {
	static final String HOST = "http://www.checkin-service.example/";

	static ActPreViewImage open(String thumb, String big) {
		Intent i = new Intent().putExtra("bmp_thumb", thumb).putExtra("bmp_big", big);
		return Robolectric.buildActivity(ActPreViewImage.class, i).setup().get();
	}

	static int width(Drawable d) {
		// Any drawable that is not a bitmap, or null, reads as 0, so polling keeps waiting instead
		// of throwing.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	static int color(Drawable d) {
		// Reads pixel (3, 3) of the bitmap; any other drawable type throws ClassCastException.
		return ((BitmapDrawable) d).getBitmap().getPixel(3, 3);
	}

	@Test
	public void stillPictureAfterItsThumbnail() throws Exception {
		StandIn s = standIn();
		String thumb = HOST + "stock/background_2_thumb.png", big = "stock/background_2.png";
		AQuery aq = new AQuery(RuntimeEnvironment.getApplication());
		aq.id(new ImageView(RuntimeEnvironment.getApplication())).image(thumb, true, true); // as a list shows it
		// The two true flags let AQuery cache the thumbnail in memory and on file, where the
		// preview finds it later.
		assertTrue(idleUntil(() -> aq.getCachedImage(thumb) != null));
		// the big picture is held back until the thumbnail has been seen
		CountDownLatch held = new CountDownLatch(1);
		StandIn.Handler[] h = new StandIn.Handler[1];
		// The h array lets the lambda reach the handler that s.on returns after the lambda is
		// created. The request waits on the latch for up to 20 seconds and is then passed to that
		// replaced handler; on a timeout it gets null instead.
		h[0] = s.on(big, req -> held.await(20, TimeUnit.SECONDS) ? h[0].handle(req) : null);
		try {
			ActPreViewImage a = open(thumb, HOST + big);
			ImageView img = (ImageView) a.findViewById(R.id.img_preview);
			assertEquals("查看大图", a.tv_Title.getText().toString());
			// While the big picture is held back, the 150-wide thumbnail is shown together with
			// the progress bar.
			assertEquals(150, width(img.getDrawable()));
			assertEquals(View.VISIBLE, a.findViewById(R.id.pub_progress).getVisibility());
			held.countDown();
			assertTrue(idleUntil(() -> width(img.getDrawable()) == 500));
			assertEquals(View.GONE, a.findViewById(R.id.pub_progress).getVisibility());
		} finally {
			// Puts the original handler back for this path, even when an assertion failed.
			s.on(big, h[0]);
		}
	}

	@Test
	public void gifFramesAdvance() throws Exception {
		standIn();
		ActPreViewImage a = open(HOST + "none.png", HOST + "picture/anim.gif");
		ImageView img = (ImageView) a.findViewById(R.id.img_preview);
		assertTrue(idleUntil(() -> img.getDrawable() instanceof AnimationDrawable));
		AnimationDrawable gif = (AnimationDrawable) img.getDrawable();
		assertEquals(3, gif.getNumberOfFrames());
		assertTrue(gif.isRunning());
		assertEquals(View.GONE, a.findViewById(R.id.pub_progress).getVisibility());
		assertEquals(0xFFE74C3C, color(gif.getCurrent()));
		// Frames advance on the main looper's clock, so idleFor steps through them without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0xFF27AE60, color(gif.getCurrent()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0xFFE74C3C, color(gif.getCurrent())); // loops
	}
}
