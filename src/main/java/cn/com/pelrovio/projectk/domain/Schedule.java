/*
 * Gson-mapped calendar entry: json2List maps a JSON array onto a list of these, matching title,
 * start and all_day by field name, and returns null when the text is not valid JSON.
 */
package cn.com.pelrovio.projectk.domain;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 日程 (one entry of calendar/index_do)
 */
public class Schedule {
	private String title;
	/** start time in epoch seconds */
	private long start;
	private int all_day;

	public static List<Schedule> json2List(String json) {
		try {
			return new Gson().fromJson(json, new TypeToken<List<Schedule>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTitle() {
		return title;
	}

	public long getStart() {
		return start;
	}

	public boolean isAllDay() {
		// Only the value 1 counts as all-day; 0 or any other number reads false.
		return all_day == 1;
	}
}
