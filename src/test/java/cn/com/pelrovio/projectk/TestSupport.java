/*
 * Helpers the Robolectric tests share: polling the main looper until a condition holds, searching
 * view trees by text or type, reading list rows, menu badges and notifications, signing a member
 * in, setting a location, taking a camera shot, and building whichever activity a screen started.
 * Waits go through idleUntil, which runs the looper and sleeps in real time so answers from other
 * threads can arrive. next takes the latest started Intent from an activity's shadow and builds
 * that screen. signIn clears the cached token and MessageUpdateUtil's singleton, so it belongs
 * before any screen that reads them.
 */
package cn.com.pelrovio.projectk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.init.GuideActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.MessageUpdateUtil;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
import com.baidu.location.LocationClient;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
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

	/** Runs the main looper's due work once. */
	public static void idle() {
		// Only tasks already due run; delayed ones wait until looper time moves on, which is why
		// tapStart uses idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text view in the tree that shows this text, or null. */
	public static TextView find(View v, String label) {
		// Compares the whole text exactly and, unlike the type search, also matches views that are
		// hidden.
		TextView found = v instanceof TextView && label.equals(((TextView) v).getText().toString()) ? (TextView) v : null;
		// The search is depth-first: a view is checked before its children, and the loop stops at
		// the first hit.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), label);
		return found;
	}

	/** The first shown view of this type in the tree, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		// isShown needs the view and all its ancestors to be visible and attached, so views that
		// are hidden or detached are passed over.
		T found = type.isInstance(v) && v.isShown() ? type.cast(v) : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), type);
		return found;
	}

	/** The text of the view with this id in the tree. */
	public static String text(View v, int id) {
		// Throws if no view has the id or the view is not a TextView.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of the view with this id in the list's row at position, as its adapter draws it. */
	public static String text(ListView l, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so the text is what the adapter
		// writes now.
		return text(l.getAdapter().getView(position, null, l), id);
	}

	/** Taps the slide menu's row and lets its screen show. */
	public static void menu(BaseFragActivity a, int row) {
		((ListView) a.getSlidChildView(R.id.menu_list)).performItemClick(null, row, row);
		// performItemClick with a null view passes the row as both position and id; idle then runs
		// the screen change that the click posted.
		idle();
	}

	/** The slide menu row's badge, null when hidden. */
	public static String badge(BaseFragActivity a, int row) {
		ListView l = (ListView) a.getSlidChildView(R.id.menu_list);
		TextView t = (TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.main_menu_addapter_message_num);
		// The row is drawn fresh through the adapter, so a badge set since the last layout still
		// shows here.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** The grid at the home list's top (laid out there: attached) with its pager (measured: its pages in it) and page dots. */
	public static ViewGroup grid(MainActivity home) {
		ListView l = (ListView) home.findViewById(R.id.main_lstv_main);
		// Scrolling to the top and laying out at 480×800 attaches the header row, which find's
		// isShown check needs.
		l.setSelection(0);
		l.layout(0, 0, 480, 800);
		ViewGroup head = (ViewGroup) l.getAdapter().getView(0, null, l);
		if (head.getChildCount() > 0)
			head.getChildAt(0).measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		return head;
	}

	/** Taps the home grid's entry once it shows and builds the screen it opens. */
	public static <T extends Activity> T fromGrid(MainActivity home, String name) throws Exception {
		// Waits up to 30 s for the label, since the grid fills in only once its answer arrives.
		assertTrue(name, idleUntil(() -> find(grid(home), name) != null));
		((View) find(grid(home), name).getParent()).performClick();
		// The label's parent is the cell that was clicked; next builds the screen that the click
		// started.
		return next(home);
	}

	/** The guide's start button tapped as on a first run: swiped to the last page, the one view added there. Answers the page count. */
	public static int tapStart(GuideActivity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewPage);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, true); // swiped there (a jump reads as a push past the end, which leaves too)
		// Lets the smooth scroll's delayed frames run through 2 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Reaching the last page must not by itself start the next screen.
		assertNull(shadowOf(guide).peekNextStartedActivity());
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			// Only the page holding the added view has two children, so only its second child is
			// clicked.
			if (page.getChildCount() == 2)
				page.getChildAt(1).performClick();
		}
		return pager.getAdapter().getCount();
	}

	public static List<Notification> notifications() {
		// Read from the NotificationManager's shadow, so notifications posted under different ids
		// are all listed.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The notification showing this text, or null. */
	public static Notification notification(String text) {
		for (Notification n : notifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	/** Waits for the notification with this text, taps it and builds the screen it opens (from: a screen of the app). */
	public static <T extends Activity> T tapNotification(Activity from, String text) throws Exception {
		assertTrue(text, idleUntil(() -> notification(text) != null));
		// Sending the content PendingIntent starts its screen as a tap would; next then expects
		// that Intent on from's shadow.
		notification(text).contentIntent.send();
		return next(from);
	}

	/** Taps the dialog's button that reads label and lets its click run. */
	public static void tap(Dialog d, String label) {
		// performClick returns false when the view has no click listener, so a dead label fails
		// here instead of doing nothing.
		assertTrue(label, find(d.getWindow().getDecorView(), label).performClick());
		idle();
	}

	/** The class of the screen started last (taken off the list), or null. */
	public static String started(Activity a) {
		// A second call then gets the screen started before this one, or null.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Runs the main looper's due work until done holds (a request's answer has been delivered) or 30 s pass. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// Sleeping 10 ms between rounds lets other threads deliver their answers to the looper.
		// done is checked only after each round, so it never passes before one idle has run.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Signs the member in as a finished login leaves the app (saved name and token, user info loaded). */
	public static String signIn(StandIn s, String memberId) throws Exception {
		JSONObject member = s.row("members", "member_id", memberId);
		// The plain token is returned, while the saved TOKEN is that token, a "~", and the MD5 of
		// the email.
		String token = s.newToken(memberId), email = member.getString("email");
		UserPreferenceUtil.getInstance().getUserPreference(RuntimeEnvironment.getApplication()).edit()
				.putString("UN", email)
				.putString("TOKEN", token + "~" + Basic_Util.getInstance().MD5_Encryption(email)).commit();
		// Login_util's static LoginToken is reset to null so that it does not carry an earlier
		// test's token.
		Field cached = Login_util.class.getDeclaredField("LoginToken");
		cached.setAccessible(true);
		cached.set(null, null);
		// made in an earlier test, it would read that test's saved token
		Field util = MessageUpdateUtil.class.getDeclaredField("instance");
		util.setAccessible(true);
		util.set(null, null);
		GlobalVar.UserInfo.insertData(member);
		return token;
	}

	/** Puts the device at lat/lng (its last known network fix) with the address the geocoder gives for it. */
	public static void locateAt(double lat, double lng, String address) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The fix is set as the network provider's last known location on the LocationManager
		// shadow.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		// The private mGeocoder of the application's LocationClient is reached by reflection, and
		// its shadow then answers lookups with the one address given.
		Field geocoder = LocationClient.class.getDeclaredField("mGeocoder");
		geocoder.setAccessible(true);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		shadowOf((Geocoder) geocoder.get(((BaseApplication) app).mLocationClient)).setFromLocation(Arrays.asList(a));
	}

	/**
	 * Taps the button that opens the camera; the camera writes a picture to the file the app asked for (EXTRA_OUTPUT)
	 * and returns RESULT_OK. Answers that file.
	 */
	public static File takePicture(Activity a, View button) throws Exception {
		// A mounted state makes ScardFold_Util.getSdcard_path give a folder, and the camera branch
		// needs one before it starts the camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the media store authority, so calls made there are answered by
		// MediaScanner below.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		button.performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The file the app chose is read back from the captured Intent's EXTRA_OUTPUT.
		File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream o = new FileOutputStream(out)) {
			// An 800×600 picture: at a width of 400, decode samples by 2 to 400×300, and no
			// further scaling follows.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// Null data is enough here, because SelectImageUtils.getCameraImagePath does not read the
		// result Intent.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return out;
	}

	/** The device's media scanner, which a file URI handed to the camera goes through: the file keeps its URI. */
	private static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Whatever the method, the answer is the file URI of arg under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// The remaining overrides do nothing and answer true, null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Builds the screen that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with this message when nothing was started.
		assertNotNull("no screen was started", intent);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate and resume and makes the window visible, so the
		// screen's views are ready to read.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
