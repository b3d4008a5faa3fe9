/*
 * Keeps one schedule color in preferences under KEY_SCHEDULE_COLOR, and treats a stored 0 as "not
 * set" so that reads fall back to the gray SCHEDULE_DEFAULT_COLOR.
 */
package cn.com.pelrovio.projectk;

import android.content.Context;
import android.graphics.Color;

import cn.com.pelrovio.projectk.util.PreferencesUtils;

public class AppConfig {
	public static String KEY_SCHEDULE_COLOR="key_schedule_color";
	/**
	 * 默认日程颜色
	 */
	public static int SCHEDULE_DEFAULT_COLOR = Color.parseColor("#bcbcbc");

	/**
	 * 设置日程安排颜色
	 * 
	 * @param cxt
	 * @param color
	 */
	public static void setScheduleDefaultColor(Context cxt, int color) {
		PreferencesUtils.putInt(cxt, KEY_SCHEDULE_COLOR, color);
	}
	
	/**
	 * 获取日程安排颜色
	 * @param cxt
	 * @return
	 */
	public static int getScheduleDefaultColor(Context cxt){
		// A stored 0 gives the default color. So a fully transparent color (int 0) can never be
		// kept, and clearScheduleDefaultColor depends on this mapping.
		return PreferencesUtils.getInt(cxt, KEY_SCHEDULE_COLOR, SCHEDULE_DEFAULT_COLOR)==0?SCHEDULE_DEFAULT_COLOR:PreferencesUtils.getInt(cxt, KEY_SCHEDULE_COLOR, SCHEDULE_DEFAULT_COLOR);
	}
	
	/**
	 * 清除日程安排颜色
	 * @param cxt
	 */
	public static void clearScheduleDefaultColor(Context cxt){
		// Writes 0 instead of removing the key, and getScheduleDefaultColor reads that 0 as the
		// default.
		PreferencesUtils.putInt(cxt, KEY_SCHEDULE_COLOR, 0);
	}
	
}
