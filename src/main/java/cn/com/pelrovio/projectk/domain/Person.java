/*
 * Minimal member record with getters only; its values come from outside, as no setter or
 * constructor fills them.
 */
package cn.com.pelrovio.projectk.domain;

/**
 * 成员
 */
public class Person {
	private int member_id;
	private String member_name;
	private String avatar;

	public int getMember_id() {
		return member_id;
	}

	public String getMember_name() {
		return member_name;
	}

	public String getAvatar() {
		return avatar;
	}
}
