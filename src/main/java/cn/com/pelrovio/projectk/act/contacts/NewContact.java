/*
 * Holds one external contact or friend suggestion as Gson parses it from the contacts API. It is
 * Serializable so a screen can pass it in an Intent extra. Gson fills the private fields by name,
 * which is why the fields follow the JSON keys. Only the three spelling fields have setters, so
 * they are the only values that can change after parsing.
 */
package cn.com.pelrovio.projectk.act.contacts;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * 外部联系人 / 新的朋友
 */
public class NewContact implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable as long as the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private int member_id;
	private String member_name;
	private String avatar;
	private int company_id;
	private String company_name;
	private String mobile;
	private String local_name;
	/** 1 同企业联系人，2 其他联系人，3 系统推荐 */
	private int type;
	private int owner_id;
	/** 0 等待确认，1 已添加 */
	private int status;
	/**
	 * These stay null unless the JSON contains them or a setter is called.
	 */
	private String firstSpell;
	private String fullSpell;
	private String sortLetters;

	/**
	 * Expects the text of a JSON array. The anonymous TypeToken subclass keeps the List element
	 * type available at runtime. Null or empty text gives null rather than an empty list.
	 */
	public static List<NewContact> json2List(String json) {
		return new Gson().fromJson(json, new TypeToken<List<NewContact>>() {
		}.getType());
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

	public int getCompany_id() {
		return company_id;
	}

	public String getCompany_name() {
		return company_name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getLocal_name() {
		return local_name;
	}

	public int getType() {
		return type;
	}

	public int getOwner_id() {
		return owner_id;
	}

	public int getStauts() {
		return status;
	}

	public String getFirstSpell() {
		return firstSpell;
	}

	public void setFirstSpell(String firstSpell) {
		this.firstSpell = firstSpell;
	}

	public String getFullSpell() {
		return fullSpell;
	}

	public void setFullSpell(String fullSpell) {
		this.fullSpell = fullSpell;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
