/*
 * Mixed helpers: MD5_Encryption and isMobileNO are instance methods reached through getInstance, a
 * lazily created synchronized singleton, while the rest are static, and two of those only forward
 * to NetworkUtils or DisplayUtil.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Basic_Util {
	private static Basic_Util instance;

	public static synchronized Basic_Util getInstance() {
		if (instance == null) {
			instance = new Basic_Util();
		}
		return instance;
	}

	/**
	 * 当前安装包的versionCode，取不到时为0
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * 32位小写的MD5
	 */
	public String MD5_Encryption(String str) {
		try {
			// A null str throws NullPointerException before hashing.
			byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff keeps negative bytes positive and %02x pads to two digits, so
				// 16 bytes always give 32 characters; byte -1 gives "ff", byte 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 中国大陆手机号：1开头的11位数字，第二位3-9
	 */
	public boolean isMobileNO(String mobile) {
		// matches requires the whole string to fit, so spaces or a +86 prefix fail; null returns
		// false.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	public static boolean isNetworkConnected(Context context) {
		return NetworkUtils.isNetworkConnected(context);
	}

	/**
	 * 设备标识（ANDROID_ID，取不到时用序列号），打卡时上传
	 */
	public static String getSN(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Build.SERIAL is used only when Settings returns null.
		return id != null ? id : Build.SERIAL;
	}

	public static int getScreenWidth(Context context) {
		return DisplayUtil.getScreenWidth(context);
	}

	/**
	 * 拼接GET请求地址，参数值做URL编码
	 */
	public static String makeUrl(String url, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder(url);
		// Params join with & if the url already has a query; makeUrl("a?x=1", {y="b c"}) gives
		// "a?x=1&y=b+c". Keys are not encoded, a null value becomes the text "null", and order
		// follows the map's iteration.
		char sep = url.contains("?") ? '&' : '?';
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				sb.append(sep).append(entry.getKey()).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
