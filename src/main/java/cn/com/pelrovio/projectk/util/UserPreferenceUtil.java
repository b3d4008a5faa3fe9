/*
 * Reads and writes user data in the private "user_preference" file. The singleton holds no state,
 * so every call goes to SharedPreferences, and each write commits synchronously. Remembered
 * accounts are a JSON array string under "name_list", most recent first, with each password under
 * "pw_" plus the name; the list and a password always change in the same commit.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户相关的本地存储：登录信息、记住的账号密码、推送开关、用户信息和已安装应用的缓存。
 */
public class UserPreferenceUtil {
	private static UserPreferenceUtil instance;

	private UserPreferenceUtil() {
	}

	public static synchronized UserPreferenceUtil getInstance() {
		if (instance == null) {
			instance = new UserPreferenceUtil();
		}
		return instance;
	}

	public SharedPreferences getUserPreference(Context context) {
		return context.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
	}

	public int getXMLVersionCode(Context context) {
		// 0 until writeVersionCode has stored the app's version.
		return getUserPreference(context).getInt("version_code", 0);
	}

	public void writeVersionCode(Context context) {
		getUserPreference(context).edit().putInt("version_code", Basic_Util.getAppVersion(context)).commit();
	}

	/**
	 * 记住的用户名，最近登录的在前
	 */
	public ArrayList<String> getNameList(Context context) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			// A missing list reads as "[]". Malformed JSON is logged and leaves only the names
			// read before the error.
			JSONArray array = new JSONArray(getUserPreference(context).getString("name_list", "[]"));
			for (int i = 0; i < array.length(); i++) {
				names.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return names;
	}

	public String getPWbyUM(Context context, String name) {
		// An empty string when the name has no saved password.
		return getUserPreference(context).getString("pw_" + name, "");
	}

	public void setNameList(Context context, String un, String pw) {
		ArrayList<String> names = getNameList(context);
		names.remove(un);
		// Moves the name to the front: ["a", "b"] with "b" logging in becomes ["b", "a"], and a
		// new name is simply put first.
		names.add(0, un);
		getUserPreference(context).edit().putString("name_list", new JSONArray(names).toString()).putString("pw_" + un, pw).commit();
	}

	public void clearCountData(Context context) {
		SharedPreferences.Editor edit = getUserPreference(context).edit();
		// Every password is removed first, because their keys can be found only through the list
		// being cleared.
		for (String name : getNameList(context)) {
			edit.remove("pw_" + name);
		}
		edit.remove("name_list").commit();
	}

	public void clearCountData(Context context, String un) {
		ArrayList<String> names = getNameList(context);
		names.remove(un);
		// remove drops the name if it is present, and its password key goes in the same commit.
		getUserPreference(context).edit().putString("name_list", new JSONArray(names).toString()).remove("pw_" + un).commit();
	}

	public boolean isCleanImageCake(Context context) {
		return getUserPreference(context).getBoolean("clean_image_cake", false);
	}

	public boolean getPushSetting(Context context) {
		// Push stays on until a false has been written.
		return getUserPreference(context).getBoolean("push_setting", true);
	}

	public void writePushSetting(Context context, boolean isOn) {
		getUserPreference(context).edit().putBoolean("push_setting", isOn).commit();
	}

	public String getUserInfo(Context context) {
		// null when no user info has been saved.
		return getUserPreference(context).getString("user_info", null);
	}

	public void setUserInfo(Context context, String json) {
		getUserPreference(context).edit().putString("user_info", json).commit();
	}

	public String getInstallFuction(Context context) {
		return getUserPreference(context).getString("install_function", null);
	}

	public void saveInstallFuction(Context context, String json) {
		getUserPreference(context).edit().putString("install_function", json).commit();
	}
}
