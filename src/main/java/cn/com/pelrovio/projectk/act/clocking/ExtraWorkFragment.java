/*
 * Lists the overtime applications, action type 2, one page per year.
 */
package cn.com.pelrovio.projectk.act.clocking;

/**
 * 加班记录 (action_type_id 2).
 */
public class ExtraWorkFragment extends ApplyListFragment {

	public ExtraWorkFragment() {
		super(2);
	}
}
