/*
 * Robolectric tests of the person screens against the StandIn server: the own and another member's
 * profile, the dial and conversation taps, a profile request that fails, avatar and background
 * uploads through the gallery, camera and stock-icon pickers, the score ranking, and the HR file
 * tabs with their password-gated wage list. Each test gets a fresh StandIn and signs member 1 in
 * before building any activity. Picker flows go through choose, and each result is handed back
 * with receiveResult in the order the screens were started. Work that finishes in the background
 * is polled with idleUntil against the StandIn's rows and its request log.
 */
package cn.com.pelrovio.projectk.act.person;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.*;
import cn.com.pelrovio.projectk.act.person.personelmanager.PersonelCardFrag;
import cn.com.pelrovio.projectk.act.person.personelmanager.PersonelMainFragAct;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.pelrovio.gouuse.attendance.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.nio.file.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * A null memberId opens the signed-in member's own profile through the isME extra; any other
	 * value is passed as UserID, so the two extras are never sent together. setup() takes the
	 * activity through create, start and resume before it is returned.
	 */
	static PersonInfoAct profile(String memberId) {
		Intent i = memberId == null ? new Intent().putExtra("isME", true) : new Intent().putExtra("UserID", memberId);
		return Robolectric.buildActivity(PersonInfoAct.class, i).setup().get();
	}

	/** The file an image view's picture was read from. */
	static String shown(Activity a, int id) {
		// Unwraps the view's drawable to its bitmap and asks the Robolectric shadow which file
		// that bitmap was decoded from. It throws ClassCastException if the view holds anything
		// but a BitmapDrawable.
		return shadowOf(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromPath();
	}

	/** Taps a picture in the profile ("本地相册", "拍照", "系统相册"): the screen it starts. */
	static Intent choose(PersonInfoAct a, int picture, int item) {
		// The tap opens an alert dialog whose list is the picture's menu. performItemClick, with
		// the item as both position and id, picks that row, and getNextStartedActivity returns the
		// intent of the screen it started, or null if none was started.
		a.findViewById(picture).performClick();
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, item, item);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void ownAndOtherProfileAndDial() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		PersonInfoAct own = profile(null);
		assertEquals("张三", own.tv_Title.getText().toString());
		assertEquals("三哥", text(own, R.id.person_info_nick_text));
		PersonInfoAct other = profile("2");
		// Another member's profile comes from the server, so its title is polled, while the own
		// profile's title could be read at once.
		assertTrue(idleUntil(() -> "李四".equals(other.tv_Title.getText().toString())));
		assertEquals("销售代表", text(other, R.id.person_info_post_text));
		other.findViewById(R.id.person_info_mobile_text).performClick();
		Intent dial = shadowOf(other).getNextStartedActivity();
		// Action and data are joined into one string, so a single assertion checks both and a
		// mismatch shows both.
		assertEquals(Intent.ACTION_DIAL + " tel:13800000002", dial.getAction() + " " + dial.getDataString());
		other.findViewById(R.id.person_info_unincon).performClick(); // opens the conversation
		// The conversation screen receives the member id under the Member_id extra.
		assertEquals("2", shadowOf(other).getNextStartedActivity().getStringExtra("Member_id"));
	}

	@Test
	public void unreachableProfileIsTriedOnceAndItsAvatarOpensNothing() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		// s.on returns the handler it replaces. The finally block puts that handler back, so this
		// path is answered normally again even when an assertion fails.
		StandIn.Handler real = s.on("member/getUserInfo", req -> null); // 404: no body
		try {
			PersonInfoAct other = profile("2");
			assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
			// After the toast appears, the looper runs for another half second, so a second try
			// would have time to show up in the request count below.
			long end = System.currentTimeMillis() + 500;
			idleUntil(() -> System.currentTimeMillis() > end);
			assertEquals(other.getString(R.string.toast_public_connecterror), ShadowToast.getTextOfLatestToast());
			// Exactly one getUserInfo request was made: the failed load is not repeated.
			assertEquals(1, s.seen.stream().filter(r -> r.path.endsWith("getUserInfo")).count());
			other.findViewById(R.id.person_info_unincon).performClick(); // no member to write to
			assertNull(shadowOf(other).getNextStartedActivity());
		} finally {
			s.on("member/getUserInfo", real);
		}
	}

	@Test
	public void avatarFromGalleryAndBackgroundFromCamera() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		// External storage is reported as mounted before the profile is built, ahead of the
		// gallery and camera flows that follow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonInfoAct a = profile(null);
		Intent pick = choose(a, R.id.person_info_unincon, 0);
		// The gallery answers with a content URI. The profile does not upload it at once but
		// starts a crop request.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		// The avatar crop is asked for at 100 pixels wide; the background crop below is asked for
		// at 500.
		assertEquals(100, crop.getIntExtra("outputX", 0));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		JSONObject me = s.row("members", "member_id", "1");
		assertTrue(idleUntil(() -> me.optString("avatar").startsWith("http")));
		// The avatar URL ends in id= followed by the picture id. The greedy regex strips
		// everything up to the last id=, so "…?id=9" leaves "9", the key of the stored picture
		// row.
		JSONObject stored = s.row("pictures", "picture_id", me.getString("avatar").replaceFirst(".*id=", ""));
		// The stored picture is Base64. Decoded, it must match byte for byte the local file whose
		// path GlobalVar.UserInfo.avatar now holds, while the member row holds the URL.
		assertArrayEquals(Files.readAllBytes(Paths.get(GlobalVar.UserInfo.avatar)), Base64.getDecoder().decode(stored.getString("data")));
		assertEquals(GlobalVar.UserInfo.avatar, shown(a, R.id.person_info_unincon));

		Intent camera = choose(a, R.id.title_imagebag, 1);
		// The camera returns a 64 by 48 thumbnail in the data extra, and the profile passes it on
		// to a crop that is 500 wide.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		crop = shadowOf(a).getNextStartedActivity();
		assertEquals(500, crop.getIntExtra("outputX", 0));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(500, 250, Bitmap.Config.ARGB_8888)));
		assertTrue(idleUntil(() -> me.optString("backgroud").startsWith("http")));
		// No toast at all: neither upload reported an error.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(GlobalVar.UserInfo.backgroud, shown(a, R.id.title_imagebag));
	}

	@Test
	public void stockAvatarIsUploadedAndShown() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		PersonInfoAct a = profile(null);
		Intent pick = choose(a, R.id.person_info_unincon, 2);
		// The icon screen is built from the very intent the profile started, so it sees the same
		// extras.
		UerIconAct icons = Robolectric.buildActivity(UerIconAct.class, pick).setup().get();
		ListView sections = (ListView) icons.findViewById(R.id.person_info_icon_bg);
		assertTrue(idleUntil(() -> sections.getAdapter() != null));
		// The first section row is rendered through the adapter's getView to reach its grid.
		// Tapping grid position 1 picks the second stock picture.
		GridView grid = (GridView) sections.getAdapter().getView(0, null, sections).findViewById(R.id.person_info_icons);
		grid.performItemClick(null, 1, 1);
		// The pick sets GlobalVar.UserInfo.avatar to the stock URL straight away, before the
		// profile receives any result.
		String url = GlobalVar.UserInfo.avatar;
		assertEquals("http://www.checkin-service.example/stock/avatar_2.png", url);
		// The icon screen's result code and intent are handed to the profile as if that screen had
		// finished. This is what makes the profile save the URL to member 1's row.
		shadowOf(a).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		JSONObject me = s.row("members", "member_id", "1");
		assertTrue(idleUntil(() -> url.equals(me.optString("avatar"))));
		profile(null); // opened again, it loads the stock picture
		assertTrue(idleUntil(() -> s.seen.stream().anyMatch(r -> r.path.equals("/stock/avatar_2.png"))));
	}

	@Test
	public void scoreRankingShowsOwnScoreFirst() throws Exception {
		signIn(standIn(), "1");
		PersonScoreList a = Robolectric.buildActivity(PersonScoreList.class).setup().get();
		// The ranking lives in a PullToRefreshListView, and getRefreshableView gives the plain
		// ListView whose adapter is checked.
		ListView l = ((PullToRefreshListView) a.findViewById(R.id.person_score_listview)).getRefreshableView();
		assertTrue(idleUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() == 5));
		// Rows are inflated through getView with no convertView, so each check works on a fresh
		// view. Row 1 shows its layout with score, rank and name; row 2 hides that layout.
		View first = l.getAdapter().getView(1, null, l), second = l.getAdapter().getView(2, null, l);
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout).getVisibility());
		assertEquals("88 2 王五", text(first, R.id.person_score_desc) + " " + text(first, R.id.person_score_desc1) + " "
				+ text(first, R.id.person_scorelist_name));
		assertEquals(View.GONE, second.findViewById(R.id.layout).getVisibility());
		l.performItemClick(second, 2, 2);
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isME", false));
	}

	@Test
	public void hrFileTabsWithWagesBehindThePassword() throws Exception {
		StandIn s = standIn();
		signIn(s, "1");
		// nothing in the app opens it: built with the extras its code reads
		PersonelMainFragAct a = Robolectric.buildActivity(PersonelMainFragAct.class, new Intent().putExtra("member_id", "2")
				.putExtra("member_name", "李四")).setup().get();
		assertEquals("李四", text(a, R.id.title_text));
		View[] tabs = new View[3];
		for (int i = 0; i < 3; i++)
			tabs[i] = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
		ListView card = (ListView) tabs[0].findViewById(R.id.listview), positions = (ListView) tabs[1].findViewById(R.id.listview);
		// The card adapter and the two entries of the position list are awaited together, because
		// both load from the server.
		assertTrue(idleUntil(() -> card.getAdapter() != null && positions.getAdapter().getCount() == 2));
		assertEquals("入职日期: 2013-07-15", text(card, 1, R.id.salary_list_item_key) + " " + text(card, 1, R.id.salary_list_item_value));
		assertEquals("销售助理 2013-07-15  ~  2015-01-01", text(positions, 0, R.id.date) + " " + text(positions, 0, R.id.title));
		// The latest position has no end date and is shown running to the present.
		assertEquals("2015-01-01  ~  至今", text(positions, 1, R.id.title));

		ListView wages = (ListView) tabs[2].findViewById(R.id.listview);
		((TextView) tabs[2].findViewById(R.id.edt_psd)).setText("123456");
		tabs[2].findViewById(R.id.bt_ok).performClick();
		// A wrong password leaves the password panel visible.
		assertEquals(View.VISIBLE, tabs[2].findViewById(R.id.linlay_psd).getVisibility());
		((TextView) tabs[2].findViewById(R.id.edt_psd)).setText("888888");
		tabs[2].findViewById(R.id.bt_ok).performClick();
		assertTrue(idleUntil(() -> wages.getAdapter().getCount() == 2));
		assertEquals("6000", text(wages, 1, R.id.date));
		// Only one wage_change_record request was made, so the wrong attempt sent no wage request.
		assertEquals(1, s.seen.stream().filter(r -> r.path.endsWith("wage_change_record")).count());
	}

	@Test
	public void hrFileRebuiltOnRotationShowsTheSameMember() throws Exception {
		signIn(standIn(), "1");
		PersonelMainFragAct a = Robolectric.buildActivity(PersonelMainFragAct.class, new Intent().putExtra("member_id", "2")
				.putExtra("member_name", "李四")).setup().recreate().get();
		View positions = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
		View wage = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2").getView();
		// The wait also covers PersonelCardFrag.Profile_view_password, a static field, being
		// filled before the password is entered.
		assertTrue(idleUntil(() -> ((ListView) positions.findViewById(R.id.listview)).getCount() == 2
				&& !PersonelCardFrag.Profile_view_password.isEmpty()));
		((TextView) wage.findViewById(R.id.edt_psd)).setText("888888");
		wage.findViewById(R.id.bt_ok).performClick();
		assertTrue(idleUntil(() -> ((ListView) wage.findViewById(R.id.listview)).getCount() == 2));
	}
}
