/*
 * Checks GalleryActivity, which pages through the pictures passed in the img_list extra. It covers
 * the page counter, loading into PhotoView pages tagged with their URL, the placeholder for a
 * picture that cannot be fetched, and swiping to the next page. swipe feeds a full down, move and
 * up sequence, so the pager's own gesture handling decides the page.
 */
package cn.com.pelrovio.projectk.act.gallery;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import cn.pelrovio.gouuse.attendance.R;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	static GalleryActivity open(String... urls) {
		// The URLs keep their order, so the first one is page 1.
		Intent i = new Intent().putExtra("img_list", new ArrayList<String>(Arrays.asList(urls)));
		return Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
	}

	static String counter(GalleryActivity a) {
		return ((TextView) a.findViewById(R.id.txt_page_index)).getText().toString();
	}

	/** The width of the picture a page shows, 0 while none. */
	static int width(View pager, String url) {
		// A page's PhotoView is found by its URL tag. Only a BitmapDrawable gives a width, and any
		// other drawable gives 0.
		PhotoView v = (PhotoView) pager.findViewWithTag(url);
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** A finger drawn from right to left across the view. */
	static void swipe(View v) {
		// The finger starts at 90% of the width and moves 10% left every 20 ms for eight steps,
		// ending at 10% after 180 ms; on a 480 px view it goes from 432 to 48.
		float w = v.getWidth(), y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	@Test
	public void twoPicturesAndSwipe() throws Exception {
		standIn();
		// a relative path is served from the gallery host, an address as it is
		String rel = "stock/avatar_1.png", abs = "http://www.checkin-service.example/stock/background_1_thumb.png";
		GalleryActivity a = open(rel, abs);
		HackyViewPager pager = (HackyViewPager) a.findViewById(R.id.viewpager);
		assertEquals("1／2", counter(a));
		// Both pages load, and the served pictures are 100 and 150 px wide.
		assertTrue(idleUntil(() -> width(pager, rel) == 100 && width(pager, abs) == 150));
		// Each page's progress bar sits beside its PhotoView and is hidden once the picture is in.
		assertEquals(View.GONE, ((View) pager.findViewWithTag(abs).getParent()).findViewById(R.id.progressbar).getVisibility());
		swipe(pager);
		// Idling one second lets the pager finish settling before the page is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2／2", counter(a));
	}

	@Test
	public void missingPictureShowsPlaceholder() throws Exception {
		standIn();
		String url = "http://www.app.example/stock/none.png";
		GalleryActivity a = open(url);
		PhotoView v = (PhotoView) a.findViewById(R.id.viewpager).findViewWithTag(url);
		// A failed load shows the pub_fauseload_icon drawable.
		assertTrue(idleUntil(() -> v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.pub_fauseload_icon));
		assertEquals("", counter(a)); // one picture: no counter
		// false means no view consumed the press, so the picture cannot be zoomed.
		assertFalse(v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0))); // zoom off
	}
}
