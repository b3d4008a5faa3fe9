/*
 * Robolectric tests of the check-in tab of MainActivity, run against StandIn as member 1. open()
 * rebuilds everything: a fresh StandIn, the sign-in, an optional fake fix, and the main screen
 * switched to the tab. It then waits until the fragment has its places, and a successful location
 * too when a fix was given. After that, the fields s, a and f hold the state that the test and the
 * helpers share. choose, checkIn and photo drive the screen as a user would, and checkIn returns
 * the latest toast so each blocking check is read from its message.
 */
package cn.com.pelrovio.projectk.act.main;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.clocking.CheckInStepThree;
import cn.com.pelrovio.projectk.act.clocking.Address;
import cn.com.pelrovio.projectk.act.clocking.ConfirmDialog;
import cn.pelrovio.gouuse.attendance.R;
import hirondelle.date4j.DateTime;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The main screen's check-in tab: places, the checks before a check-in, the photo, the check-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTabTest {
	StandIn s;
	MainActivity a;
	CheckInFragment f;

	/** Member 1 on the check-in tab, about 50 m from place 1 (range 300 m) and 11 km from place 2; located if fix. */
	void open(boolean fix) throws Exception {
		s = standIn();
		signIn(s, "1");
		if (fix)
			locateAt(39.9090, 116.3980, "北京市东城区示例路3号");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.rb_recommend).performClick();
		// Index 2 of mFragments is the check-in tab opened by rb_recommend.
		f = (CheckInFragment) a.mFragments.get(2);
		// Without a fix only the places are awaited, which leaves the location unsuccessful for
		// the first check.
		assertTrue(idleUntil(() -> f.mAddress != null && (f.IS_LOCATION_SUCCESS || !fix)));
	}

	TextView text(int id) {
		return (TextView) a.findViewById(id);
	}

	void choose(int position) {
		ListView list = (ListView) a.findViewById(R.id.check_in_step_listview);
		// The position is passed both as the position and as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	String checkIn() {
		a.findViewById(R.id.title_right).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	void photo() throws Exception {
		takePicture(a, a.findViewById(R.id.check_in_step_two_userhead));
	}

	@Test
	public void placesLoadWithTheirDistancesAndTheChosenOneIsRedOutOfRange() throws Exception {
		open(true);
		assertEquals("当前位置：北京市东城区示例路3号", text(R.id.check_in_step_one_txt_location).getText().toString());
		assertEquals("有效范围:300米", text(R.id.check_in_range).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.check_in_step_listview);
		assertEquals(2, list.getCount());
		float near = f.mAddress.getPlace_list().get(0).getDistance(), far = f.mAddress.getPlace_list().get(1).getDistance();
		// Loose bounds, because the distance is computed from coordinates: about 50 m to place 1
		// and about 11 km to place 2.
		assertTrue(near > 40 && near < 60 && far > 10000 && far < 12000);
		choose(1);
		assertEquals("当前距离:" + far, text(R.id.check_in_current_distance).getText().toString());
		// The chosen place lies beyond the 300 m range, so its distance is drawn in red. Choosing
		// place 1 turns it back to black.
		assertEquals(a.getResources().getColor(R.color.red), text(R.id.check_in_current_distance).getCurrentTextColor());
		choose(0);
		assertSame(f.mAddress.getPlace_list().get(0), f.mPlace);
		assertEquals(a.getResources().getColor(R.color.clocking_font_color_black), text(R.id.check_in_current_distance).getCurrentTextColor());
	}

	@Test
	public void eachCheckStopsTheCheckInWithItsMessage() throws Exception {
		open(false);
		assertEquals("亲，定位成功后才能打卡", checkIn());
		Address places = f.mAddress;
		// Simulates a fix that arrives before the places do. The list is restored afterwards,
		// though open(true) below replaces s, a and f anyway.
		f.mAddress = null; // a fix before the places came
		f.IS_LOCATION_SUCCESS = true;
		assertEquals("亲，请等待刷新完成", checkIn());
		f.mAddress = places;
		open(true);
		assertEquals("亲，请选择一个打卡位置再打卡", checkIn());
		choose(1);
		// An out-of-range place raises a confirm dialog instead of a toast, so the dialog is
		// fetched with next(a).
		a.findViewById(R.id.title_right).performClick();
		ConfirmDialog dialog = next(a);
		assertEquals("抱歉！请到预设范围300米内重新打卡", ((TextView) dialog.findViewById(R.id.clocking_confirm_dialog_txt)).getText().toString());
		choose(0);
		assertEquals("亲，请点击下方拍照按钮拍照后再打卡", checkIn());
		photo();
		// Dropped after the photo, so the network check is the only one left to fail.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("网络未连接!", checkIn());
		// No check that failed may have stored a check-in.
		assertTrue(s.rows("checkins", c -> true).isEmpty());
	}

	@Test
	public void thePhotoTakenShowsWithItsTime() throws Exception {
		open(true);
		photo();
		assertTrue(((ImageView) a.findViewById(R.id.check_in_step_two_userhead)).getDrawable() instanceof BitmapDrawable);
		assertEquals("拍照时间:" + DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD"),
				text(R.id.check_in_step_two_time).getText().toString().substring(0, 15));
		assertTrue(f.mImageFile.length() > 0);
	}

	@Test
	public void aCheckInIsStoredAndItsTimeShown() throws Exception {
		open(true);
		choose(0);
		photo();
		// Cleared so that the peek below sees only the activity started by this check-in.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.title_right).performClick();
		assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		JSONObject row = s.rows("checkins", c -> true).get(0);
		assertEquals("1", row.getString("member_id"));
		assertEquals("1", row.getString("checkin_place_id"));
		assertFalse(row.getString("photo").isEmpty());
		CheckInStepThree done = next(a);
		assertEquals(row.getString("checkin_time"), ((TextView) done.findViewById(R.id.check_in_step_three_check_time)).getText().toString());
		assertEquals("张三", ((TextView) done.findViewById(R.id.check_in_step_three_membername)).getText().toString());
	}
}
