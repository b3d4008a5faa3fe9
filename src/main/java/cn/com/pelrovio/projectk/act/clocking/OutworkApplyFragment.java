/*
 * Lists the outwork applications, action type 5, one page per year.
 */
package cn.com.pelrovio.projectk.act.clocking;

/**
 * 外勤申请 (action_type_id 5).
 */
public class OutworkApplyFragment extends ApplyListFragment {

	public OutworkApplyFragment() {
		super(5);
	}
}
