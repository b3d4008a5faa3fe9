/*
 * Shows the applications the user has already approved, from the audited-list endpoint, through
 * HaveBeenApprovalListAdapter.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.widget.BaseAdapter;

/**
 * 我已批复: applications the user has decided on.
 */
public class HaveBeenApprovalListFragment extends ApprovalListFragment {

	public HaveBeenApprovalListFragment() {
		super("https://www.attendance.example/api/attendence/leave/get_audited_list");
	}

	@Override
	BaseAdapter newAdapter() {
		return new HaveBeenApprovalListAdapter(getActivity(), mApplies, this);
	}
}
