/*
 * Shows the applications waiting for the user's approval, from the wait-audit endpoint, through
 * WaitMeApprovalListAdapter.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.widget.BaseAdapter;

/**
 * 待我批复: applications waiting for the user's decision.
 */
public class WaitMeApprovalListFragment extends ApprovalListFragment {

	public WaitMeApprovalListFragment() {
		super("https://www.attendance.example/api/attendence/leave/get_wait_audit_list");
	}

	@Override
	BaseAdapter newAdapter() {
		return new WaitMeApprovalListAdapter(getActivity(), mApplies, this);
	}
}
