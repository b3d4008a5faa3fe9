/*
 * Manages the login session. The first login overload posts the credentials and a company id to
 * the account service. On success it stores the user name and a "token~MD5(user name)" string in
 * user preferences, then opens MainActivity. When the server replies with code 10007, it shows the
 * returned companies and runs login again with the chosen id. login(Activity), isLogin and
 * getToken read that stored string back, and loginOut clears it. The token is also cached in a
 * static field that every caller of the singleton shares.
 */
package cn.com.pelrovio.projectk.act.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.pubv.dialog.ListItemDialog;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_util {
	private static Login_util instant = null;
	/**
	 * Cached session token. enter2App sets it, login(Activity) sets it when the hash does not
	 * match, getToken fills it lazily, and loginOut clears it. It is static, so it lives as long
	 * as the process, not the instance.
	 */
	private static String LoginToken = null;
	ListItemDialog listDialog;

	private Login_util() {

	}

	/**
	 * The null check and the creation run under one lock, so concurrent first calls get the same
	 * instance.
	 */
	public static Login_util getInstance() {
		synchronized (Basic_Util.class) { // 加入同步锁防止在多线程环境下引起的安全问题
			if (instant == null) {
				instant = new Login_util();
			}
		}
		return instant;
	}

	/**
	 * 
	 * @param un
	 *            用户名
	 * @param pw
	 *            密码
	 * @param isSave
	 *            是否保存用户名
	 * @param act
	 *            act
	 */
	public void login(final String un, final String pw, String companyID, final Activity act, final boolean isSave) {
		// The callback stops this dialog first on every path, including the company-choice and
		// error paths.
		ProgressBar_util.startProgressDialog(act, act.getString(R.string.init_login_login), true);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", un.trim());
		params.put("password", pw.trim());
		params.put("source", "3");
		params.put("company_id", companyID);

		// This is set before the request, so it holds the typed name even if the login then fails.
		GlobalVar.USER_EMAIL = un;

		AQuery aq = new AQuery(act);
		String url = "https://www.checkin-service.example/api/account/login";
		aq.ajax(url, params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String object, AjaxStatus status) {

				ProgressBar_util.stopProgressDialog();
				// A null body is reported as a connection error with no JSON parsing.
				if (object == null) {
					Toast.makeText(act, R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					Log.i("=========LOGIN========", "status " + status.getCode());
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(object);
					}
					// 第一个字符为  乱码的解决方案
					catch (JSONException e) {
						// If the whole reply fails to parse, it is parsed again without its first
						// character; a second failure falls to the outer catch.
						jsonObject = new JSONObject(object.substring(1));
					}

					// Codes other than 0 and 10007 show the server message. Code 0 enters the app.
					// Code 10007 builds a company chooser from data.company_info.
					if (jsonObject.getInt("code") != 0 && jsonObject.getInt("code") != 10007)
						ShowServiceMessage.Show(act, jsonObject.getString("code"));
					else {
						if (jsonObject.getInt("code") != 0) {
							JSONObject jobj = jsonObject.getJSONObject("data").getJSONObject("company_info");

							listDialog = new ListItemDialog(act);

							// Keys (company ids) and values (names) are filled in the same order,
							// so a dialog position maps back to its id. For example,
							// {"12":"A","15":"B"} with a tap on position 1 logs in with "15".
							Iterator<String> Itkeys = jobj.keys();
							final List<String> keys = new ArrayList<String>();
							final List<String> values = new ArrayList<String>();

							while (Itkeys.hasNext()) {
								String key = Itkeys.next();
								keys.add(key);
								values.add(jobj.getString(key));
							}

							String[] items = new String[values.size()];
							for (int y = 0; y < items.length; y++) {
								items[y] = values.get(y);
							}
							listDialog.setTitle("请选择公司");
							listDialog.setItems(items, new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									String companyID = keys.get(position);
									// This repeats the full login with the same credentials and
									// isSave, so a new progress dialog and request follow.
									login(un, pw, companyID, act, isSave);
									listDialog.dismiss();
								}
							});
							listDialog.show();
						} else
							enter2App(jsonObject, un, pw, act, isSave);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Writes the session to preferences and replaces the current screen with MainActivity. The
	 * token is read from data.token, and a missing field throws JSONException back to the caller's
	 * catch.
	 */
	private void enter2App(JSONObject jsonObject, String un, String pw, Activity act, boolean isSave)
			throws JSONException {
		SharedPreferences preferences = UserPreferenceUtil.getInstance().getUserPreference(act);
		SharedPreferences.Editor edit = preferences.edit();

		// When the name is not saved, UN is written as an empty string, not removed.
		if (isSave) {
			edit.putString("UN", un);
		} else {
			edit.putString("UN", "");
		}
		UserPreferenceUtil.getInstance().setNameList(act, un, pw);
		LoginToken = jsonObject.getJSONObject("data").getString("token");
		// For token "abc", this stores "abc~" followed by the MD5 of the user name; the part after
		// "~" is what the later checks compare.
		edit.putString("TOKEN", LoginToken + "~" + Basic_Util.getInstance().MD5_Encryption(un));

		// commit writes synchronously, so the values are stored before MainActivity starts.
		edit.commit();

		Intent intent = new Intent();
		intent.setClass(act, MainActivity.class);
		act.startActivity(intent);
		act.finish();
	}

	/**
	 * 
	 * @param act
	 *            act
	 */
	public void login(Activity act) {
		SharedPreferences preferences = UserPreferenceUtil.getInstance().getUserPreference(act);
		String un = preferences.getString("UN", null);

		// An empty or missing TOKEN splits into one element, so it goes to the login screen, the
		// same as a missing name.
		String[] strs = preferences.getString("TOKEN", "").split("~");

		if (un == null || strs.length == 0 || strs.length == 1) {
			act.startActivity(new Intent(act, Login.class));
			act.overridePendingTransition(R.anim.translate_show, R.anim.translate_hide);
			act.finish();
			return;
		}

		String md5callback = Basic_Util.getInstance().MD5_Encryption(un);
		// A matching hash goes straight to MainActivity. Otherwise the token part is still cached,
		// but the user is sent to Login.
		if (md5callback.equals(strs[1])) {
			Intent intent = new Intent();
			intent.setClass(act, MainActivity.class);
			act.startActivity(intent);
			act.finish();
		} else {
			LoginToken = strs[0];
			act.startActivity(new Intent(act, Login.class));
			act.overridePendingTransition(R.anim.translate_show, R.anim.translate_hide);
			act.finish();
		}

	}

	/** 保存的用户名与TOKEN对得上：自动登录会直接进入主页面 */
	public boolean isLogin(Context context) {
		SharedPreferences preferences = UserPreferenceUtil.getInstance().getUserPreference(context);
		String un = preferences.getString("UN", null);
		String[] strs = preferences.getString("TOKEN", "").split("~");
		// Applies the same rule as login(Activity) but only reports the result and starts no
		// activity.
		return un != null && strs.length > 1 && Basic_Util.getInstance().MD5_Encryption(un).equals(strs[1]);
	}

	public String getToken(Context context) {

		// Fills the cache from preferences only when it is empty. A missing TOKEN returns "" and
		// leaves the cache unset.
		if (LoginToken == null || LoginToken.equals("")) {
			String token = UserPreferenceUtil.getInstance().getUserPreference(context).getString("TOKEN", null);
			if (token == null) {
				return "";
			}
			// After a logout TOKEN is "", so this caches "" and the next call reads preferences
			// again.
			LoginToken = token.split("~")[0];
		}
		return LoginToken;
	}

	public void loginOut(Context context) {

		// The token has to be read before the preference is cleared below, or the logout request
		// would carry nothing.
		String token = getToken(context);
		// 清除TOKEN
		SharedPreferences preferences = UserPreferenceUtil.getInstance().getUserPreference(context);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("TOKEN", "");
		edit.commit();
		// The local session ends here, before and regardless of the server request.
		LoginToken = null;

		AQuery aq = new AQuery(context);
		String url = "https://www.checkin-service.example/api/account/logout";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// The reply is ignored; the local state has already been cleared.
		aq.ajax(url, params, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object, AjaxStatus status) {
					}
				});
	}

	public interface LoginOutSucessListener {
		void sucess();
	}

	/**
	 * Both overloads only pass through to UserPreferenceUtil.
	 */
	public void clearCountData(Context context) {
		UserPreferenceUtil.getInstance().clearCountData(context);

	}

	public void clearCountData(Context context, String count) {
		UserPreferenceUtil.getInstance().clearCountData(context, count);
	}

}
