/*
 * Formats times with a new SimpleDateFormat on each call, using the default locale and time zone;
 * no formatter is shared between calls, so threads never share one.
 */
package cn.com.pelrovio.projectk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTools {

	/**
	 * @param millis 毫秒时间戳
	 * @param pattern SimpleDateFormat格式，如"MM-dd HH:mm"
	 */
	public static String getFormatDate(long millis, String pattern) {
		return getFormatDateTime(new Date(millis), pattern);
	}

	public static String getFormatDateTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 当前时间，格式"yyyy-MM-dd HH:mm:ss"
	 */
	public static String getCurrentDateTime() {
		return getFormatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 当前日期，格式"yyyy-MM-dd"
	 */
	public static String getCurrentDate() {
		return getFormatDateTime(new Date(), "yyyy-MM-dd");
	}
}
