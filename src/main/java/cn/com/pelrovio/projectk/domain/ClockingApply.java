/*
 * Maps the server's attendance-request records with Gson, which fills the fields by matching their
 * names to JSON keys, so renaming a field breaks the mapping. Only json2List builds instances;
 * every field is read-only through getters.
 */
package cn.com.pelrovio.projectk.domain;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 考勤申请(请假1、加班2、补卡3、出差4、外勤5)，时间为秒
 */
public class ClockingApply {
	private int action_id;
	private int action_type_id;
	private String type_name;
	private long action_start_time;
	private long action_end_time;
	private int action_run_time;
	private int leave_unit;
	private String add_date;
	private int active;
	private int action_active;
	private String leader;
	private String pass_leader;
	private String action_content;
	private String content;
	private String member_name;

	/**
	 * The anonymous TypeToken subclass keeps the generic element type, so Gson builds
	 * ClockingApply objects rather than maps. It returns null on malformed JSON, so callers must
	 * check for null before using the list.
	 */
	public static ArrayList<ClockingApply> json2List(String json) {
		try {
			return new Gson().fromJson(json, new TypeToken<ArrayList<ClockingApply>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getAction_id() {
		return action_id;
	}

	public int getAction_type_id() {
		return action_type_id;
	}

	public String getType_name() {
		return type_name;
	}

	public long getAction_start_time() {
		return action_start_time;
	}

	public long getAction_end_time() {
		return action_end_time;
	}

	public int getAction_run_time() {
		return action_run_time;
	}

	public int getLeave_unit() {
		return leave_unit;
	}

	public String getAdd_date() {
		return add_date;
	}

	public int getActive() {
		return active;
	}

	public int getAction_active() {
		return action_active;
	}

	public String getLeader() {
		return leader;
	}

	public String getPass_leader() {
		return pass_leader;
	}

	public String getAction_content() {
		return action_content;
	}

	public String getContent() {
		return content;
	}

	public String getMember_name() {
		return member_name;
	}
}
