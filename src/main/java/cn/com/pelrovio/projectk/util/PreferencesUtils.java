/*
 * Keeps int settings in private shared preferences. putInt commits synchronously, so a getInt
 * right after sees the new value, and a missing key gives back the caller's default.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;

/**
 * 应用设置的存取（文件app_config）
 */
public class PreferencesUtils {

	public static void putInt(Context context, String key, int value) {
		context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return context.getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}
}
