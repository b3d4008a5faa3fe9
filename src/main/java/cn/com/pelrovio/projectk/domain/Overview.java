/*
 * Gson-mapped yearly attendance summary. Every value is kept as a String, so it is displayed as
 * delivered and never parsed into a number here.
 */
package cn.com.pelrovio.projectk.domain;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 一年的考勤概况，数值均为字符串(v1 时长为"天/小时")
 */
public class Overview {
	private String work_day;
	private String actual_work_day;
	private String extra_work_time_total;
	private String leave_time_total;
	private String remain_exchange_worktime;
	private String remain_annual_leave;
	private String late_num;
	private String early_num;
	private String real_no_checking_num;
	private String no_checking_num;

	/**
	 * Returns null when the JSON is malformed; an absent key leaves its field null, not "0".
	 */
	public static Overview json2Obj(String json) {
		try {
			return new Gson().fromJson(json, Overview.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getWork_day() {
		return work_day;
	}

	public String getActual_work_day() {
		return actual_work_day;
	}

	public String getExtra_work_time_total() {
		return extra_work_time_total;
	}

	public String getLeave_time_total() {
		return leave_time_total;
	}

	public String getRemain_exchange_worktime() {
		return remain_exchange_worktime;
	}

	public String getRemain_annual_leave() {
		return remain_annual_leave;
	}

	public String getLate_num() {
		return late_num;
	}

	public String getEarly_num() {
		return early_num;
	}

	public String getReal_no_checking_num() {
		return real_no_checking_num;
	}

	public String getNo_checking_num() {
		return no_checking_num;
	}
}
