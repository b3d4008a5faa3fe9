// Stand-in for the maker's widget library SortModel: one member row of the pinyin-sorted lists.
package com.example.androidwidgetlibrary.sortlistview;

import java.io.Serializable;

public class SortModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String member_id;
	private String member_name;
	private String avatar;
	private String mobile;
	private String department_name;
	private String group_name;
	private String firstSpell;
	private String fullSpell;
	private String sortLetters;
	private boolean isSelected;

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public String getMember_name() {
		return member_name;
	}

	public void setMember_name(String member_name) {
		this.member_name = member_name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public void setDepartment_name(String department_name) {
		this.department_name = department_name;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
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

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/** One member is one entry, however many tabs picked it (the picker merges their sets). */
	@Override
	public boolean equals(Object o) {
		return o instanceof SortModel && String.valueOf(member_id).equals(String.valueOf(((SortModel) o).member_id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(member_id).hashCode();
	}
}
