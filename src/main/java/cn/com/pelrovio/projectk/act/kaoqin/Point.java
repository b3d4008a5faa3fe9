/*
 * Holds one check-in point as Gson parses it. title, type, real_time and result arrive as strings,
 * while time is an int.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 考勤点：type "1"签到/其他签退，time 为应打卡时刻、real_time 为实际打卡时刻(当天零点起的秒数)，
 * result 0忘记打卡 1正常 2迟到 3早退 4请假 5补卡 6出差 7外勤
 */
public class Point {
	private String title;
	private String type;
	private int time;
	private String real_time;
	private String result;

	public static List<Point> json2List(String json) {
		// Both malformed JSON and null text give null, so callers need a null check.
		try {
			return new Gson().fromJson(json, new TypeToken<List<Point>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public int getTime() {
		return time;
	}

	public String getReal_time() {
		return real_time;
	}

	public String getResult() {
		return result;
	}
}
