/*
 * Gson-mapped member record; it is Serializable so that it can travel in intent extras, including
 * inside other serializable beans such as Noticeslist_bean.
 */
package cn.com.pelrovio.projectk.domain;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * 成员信息(私信双方、公告发布人、日程授权成员)
 */
public class Member_id_info implements Serializable {
	private static final long serialVersionUID = 1L;
	private int member_id;
	private String member_name;
	private String avatar;
	private String mobile;

	/**
	 * Uses a TypeToken to keep the list element type for Gson, and returns null instead of
	 * throwing when the JSON is malformed.
	 */
	public static List<Member_id_info> json2List(String json) {
		try {
			return new Gson().fromJson(json, new TypeToken<List<Member_id_info>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getMember_id() {
		return member_id;
	}

	public String getMember_name() {
		return member_name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getMobile() {
		return mobile;
	}
}
