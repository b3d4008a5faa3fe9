/*
 * Holds one day's attendance data as Gson parses it, one record per date key in the map that
 * json2Map returns.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * 一天的考勤记录：是否标记、当天补卡申请的状态、各考勤点
 */
public class CheckInRecord {
	private int is_highlight;
	/**
	 * Pre-filled so getAction is not null when the JSON omits the action field.
	 */
	private Action action = new Action();
	private List<Point> checkin_point_data;

	/**
	 * key 为 "YYYY-MM-DD"
	 */
	public static HashMap<String, CheckInRecord> json2Map(String json) {
		// Malformed JSON is logged and gives null, so callers must check the result for null.
		try {
			return new Gson().fromJson(json, new TypeToken<HashMap<String, CheckInRecord>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getIs_highlight() {
		return is_highlight;
	}

	public Action getAction() {
		return action;
	}

	public List<Point> getCheckin_point_data() {
		return checkin_point_data;
	}

	/**
	 * 补卡申请状态：-1无申请 0审核中 1通过 2未通过
	 */
	public static class Action {
		/**
		 * Stays -1, meaning no request, when the JSON has no active value.
		 */
		public int active = -1;
	}
}
