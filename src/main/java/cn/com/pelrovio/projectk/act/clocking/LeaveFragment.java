/*
 * Lists the leave applications, action type 1, one page per year.
 */
package cn.com.pelrovio.projectk.act.clocking;

/**
 * 请假记录 (action_type_id 1).
 */
public class LeaveFragment extends ApplyListFragment {

	public LeaveFragment() {
		super(1);
	}
}
