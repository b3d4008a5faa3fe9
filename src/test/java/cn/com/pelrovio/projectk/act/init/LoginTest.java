/*
 * Drives the Login activity. Blank fields are refused before any request, and a wrong password
 * gets the error toast. A right one stores the token and name and starts MainActivity. An account
 * in two companies picks one from a list dialog, and saved accounts fill the password from the
 * drop-down and can be deleted from the menu. click types the field values, clears toasts and
 * taps, and tap then waits for a visible outcome.
 */
package cn.com.pelrovio.projectk.act.init;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;
import cn.pelrovio.gouuse.attendance.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandIn;

/** The login screen against the stand-in: checks, wrong and good passwords, two companies, saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/** Types the values into the fields (id, text, id, text…), taps the button and waits for a toast, a list or a screen. */
	static void tap(Activity a, int button, Object... fields) throws Exception {
		Dialog before = click(a, button, fields);
		// Any of three outcomes ends the wait: a toast, a started activity, or a dialog other than
		// before that is not a progress dialog.
		idleUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(a).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	/** Types and taps without waiting (a code requested shows nothing but the countdown). */
	static Dialog click(Activity a, int button, Object... fields) {
		// fields alternates id and text, so the index steps by two, and an odd length overruns.
		for (int i = 0; i < fields.length; i += 2)
			((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		// Clearing toasts first keeps an earlier toast from ending the wait or answering a later
		// toast call.
		ShadowToast.reset();
		// The dialog shown before the tap is returned so the caller can tell a new one from it.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(button).performClick();
		return before;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void login(Activity a, String name, String password) throws Exception {
		tap(a, R.id.init_login_login, R.id.init_login_username, name, R.id.init_login_password, password);
	}

	/** Taps the item of the latest list dialog that reads text. */
	static void pick(String text) {
		// Every item equal to text is tapped, not only the first, and items must be Strings to
		// match.
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
	}

	static SharedPreferences prefs(Activity a) {
		return UserPreferenceUtil.getInstance().getUserPreference(a);
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		StandIn s = standIn();
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		login(a, "", "123456");
		assertEquals("请输入用户名", toast());
		login(a, "lisi@example.com", "");
		assertEquals("请输入密码", toast());
		// The blank-field checks happen before any request reaches the StandIn.
		assertTrue(s.seen.isEmpty());
		login(a, "lisi@example.com", "654321");
		assertEquals("用户名或密码错误", toast());
		assertNull(shadowOf(a).peekNextStartedActivity());
		// The wrong password opens no session and starts no screen.
		assertTrue(s.sessions.isEmpty());
	}

	@Test
	public void goodPasswordSavesTokenAndStartsMainScreen() throws Exception {
		StandIn s = standIn();
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		login(a, "lisi@example.com", "123456");
		assertEquals(MainActivity.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The stored value has a "~" part after the token; the part before it is the sessions key,
		// mapped to member 2.
		String token = prefs(a).getString("TOKEN", "").split("~")[0];
		assertEquals("2", s.sessions.get(token));
		assertEquals("lisi@example.com", prefs(a).getString("UN", null));
		// Login_util returns the token without that part.
		assertEquals(token, Login_util.getInstance().getToken(a));
	}

	@Test
	public void accountInTwoCompaniesChoosesOne() throws Exception {
		StandIn s = standIn();
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		login(a, "wangwu@example.com", "123456");
		// No screen starts until a company is picked from the dialog.
		assertNull(shadowOf(a).peekNextStartedActivity());
		pick("示例贸易有限公司");
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
		// Picking the company signs in its member 4.
		assertEquals("4", s.sessions.get(prefs(a).getString("TOKEN", "").split("~")[0]));
	}

	@Test
	public void savedAccountsFillPasswordToggleAndDelete() throws Exception {
		standIn();
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		// the save toggle off: signed in, but the next start asks again
		a.findViewById(R.id.init_login_saveinfo).performClick();
		ImageView box = (ImageView) a.findViewById(R.id.init_login_checkbox);
		// The tap switches the box to the botton_danxuan drawable.
		assertEquals(R.drawable.botton_danxuan, shadowOf(box.getDrawable()).getCreatedFromResId());
		login(a, " zhaoliu@example.com ", "123456");
		// UN holds an empty string rather than being absent.
		assertEquals("", prefs(a).getString("UN", null));
		assertFalse(Login_util.getInstance().isLogin(a));
		// the drop-down offers the name (kept without the spaces) and fills its password
		Login b = Robolectric.buildActivity(Login.class).setup().get();
		AutoCompleteTextView name = (AutoCompleteTextView) b.findViewById(R.id.init_login_username);
		// "zh" matches one saved name, and the adapter filters asynchronously.
		name.setText("zh");
		assertTrue(idleUntil(() -> name.getAdapter().getCount() == 1));
		name.showDropDown(); // as the filter's answer does on a device (Robolectric's window is never visible)
		// mPopup is AutoCompleteTextView's private popup, read by reflection to get at its list.
		java.lang.reflect.Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
		f.setAccessible(true);
		ListView list = ((android.widget.ListPopupWindow) f.get(name)).getListView();
		assertTrue(idleUntil(() -> list.getChildCount() == 1));
		View item = list.getChildAt(0);
		assertEquals("zhaoliu@example.com", ((TextView) item.findViewById(R.id.login_adp_name)).getText().toString());
		// Clicking the item fills both the name and its saved password.
		list.performItemClick(item, 0, 0);
		assertEquals("zhaoliu@example.com", name.getText().toString());
		assertEquals("123456", text(b, R.id.init_login_password));
		// menu: delete the saved accounts
		shadowOf(b).clickMenuItem(0);
		assertTrue(UserPreferenceUtil.getInstance().getNameList(b).isEmpty());
		assertEquals("", UserPreferenceUtil.getInstance().getPWbyUM(b, "zhaoliu@example.com"));
		assertNull(name.getAdapter());
	}
}
