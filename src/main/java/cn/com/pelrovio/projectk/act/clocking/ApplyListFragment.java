/*
 * Loads the user's or the chosen member's applications of one action type, one list per year, and
 * shows each year as a page whose list adapter wraps that year's list. Pulling a page to refresh,
 * or coming back to the screen, reloads every year.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.support.v4.app.Fragment;

import cn.com.pelrovio.projectk.domain.ClockingApply;

import java.util.ArrayList;

/**
 * The user's (or the chosen member's) own applications of one type, a list per year.
 */
public abstract class ApplyListFragment extends YearPagerFragment<ArrayList<ClockingApply>> implements
		ExtraWorkListViewFragment.OnListviewRefreshListener {
	/**
	 * Refers to the very same list object as mData, so index i stays the year that mYears holds at
	 * i.
	 */
	public ArrayList<ArrayList<ClockingApply>> mApplies = mData;
	private boolean mResumed;

	ApplyListFragment(int typeId) {
		super("https://www.attendance.example/api/attendence/leave/get_my_list", typeId);
	}

	@Override
	ArrayList<ClockingApply> parse(String json) {
		return ClockingApply.json2List(json);
	}

	@Override
	Fragment newPage(int position) {
		ExtraWorkListViewFragment page = new ExtraWorkListViewFragment();
		// Takes the year's list by its position, which matches mYears because both were filled in
		// the same sorted order.
		page.setListAdapter(new ExtraWorkListViewAdapter(getActivity(), mApplies.get(position)));
		page.setOnRefreshListener(this);
		return page;
	}

	/**
	 * Back from the application form the list is loaded again (an empty list has nothing to pull).
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The first resume comes right after onCreateView, which has already started a load, so
		// only later resumes reload, and only while the fragment is visible.
		if (mResumed && !isHidden()) {
			onRefresh();
		}
		mResumed = true;
	}

	@Override
	public void onRefresh() {
		loadData(((BaseClockingAct) getActivity()).mCurrentMemberId);
	}
}
