/*
 * Shows the overview figures one page per year and hands each year's decoded Overview to its page
 * whenever that page becomes the current one.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.support.v4.app.Fragment;

import cn.com.pelrovio.projectk.domain.Overview;

import java.util.ArrayList;

/**
 * 概况: the figures of each year.
 */
public class OverviewFragment extends YearPagerFragment<Overview> {
	/**
	 * The same object as mData, so the index a page receives picks that page's year.
	 */
	public ArrayList<Overview> mOverviews = mData;

	public OverviewFragment() {
		super("https://www.attendance.example/api/attendence/statistics/overview", 0);
	}

	@Override
	Overview parse(String json) {
		return Overview.json2Obj(json);
	}

	@Override
	Fragment newPage(int position) {
		return new OverviewDataFragment();
	}

	@Override
	void showPage(Fragment page, int position) {
		((OverviewDataFragment) page).setmOverview(mOverviews.get(position));
	}
}
