/*
 * Models one department node in a tree: its ids, name, depth, child departments and members, plus
 * the expanded and checked flags that the selection UI toggles. Checking or unchecking a node
 * pushes the same value down to every descendant.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import cn.com.pelrovio.projectk.domain.Person;

import java.util.List;

/**
 * 部门（树）：选中或取消时下级部门随之改变
 */
public class DepartBean {
	private int department_id;
	private int department_pid;
	private String department_name;
	private int deep_level;
	private List<DepartBean> childs;
	private List<Person> members;
	public boolean isExpanbled;
	public boolean isChecked;

	public int getDepartment_id() {
		return department_id;
	}

	public int getDepartment_pid() {
		return department_pid;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public int getDeep_level() {
		return deep_level;
	}

	public List<DepartBean> getChilds() {
		return childs;
	}

	public List<Person> getMembers() {
		return members;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
		// The recursion stops at leaves whose childs is null. The parent's own flag does not
		// change when a child changes.
		if (childs != null) {
			for (DepartBean child : childs) {
				child.setChecked(checked);
			}
		}
	}
}
