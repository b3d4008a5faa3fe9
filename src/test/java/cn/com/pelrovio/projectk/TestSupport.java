package cn.com.pelrovio.projectk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.MessageUpdateUtil;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import com.baidu.location.LocationClient;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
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

	/** Runs the main looper's due work until done holds (a request's answer has been delivered) or 30 s pass. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text view in the tree that shows this text, or null. */
	public static TextView find(View v, String label) {
		TextView found = v instanceof TextView && label.equals(((TextView) v).getText().toString()) ? (TextView) v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), label);
		return found;
	}

	/** Taps the dialog's button that reads label and lets its click run. */
	public static void tap(Dialog d, String label) {
		assertTrue(label, find(d.getWindow().getDecorView(), label).performClick());
		idle();
	}

	/** The class of the screen started last (taken off the list), or null. */
	public static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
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
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		button.performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream o = new FileOutputStream(out)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return out;
	}

	/** The device's media scanner, which a file URI handed to the camera goes through: the file keeps its URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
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
		assertNotNull("no screen was started", intent);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
