/*
 * Returns the device's default time zone id; the context and callback arguments are never used.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.content.Context;

import java.util.TimeZone;

public class Utils {

	/**
	 * The time zone events are shown in: the device's.
	 */
	public static String getTimeZone(Context context, Runnable callback) {
		return TimeZone.getDefault().getID();
	}
}
