/*
 * Supplies the schedule tab's pages from a fixed list of four ScheduleDetailFragment instances
 * built once in the constructor.
 */
package cn.com.pelrovio.projectk.act.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The four day pages of the schedule tab. The endless pager keeps three pages at once, so four
 * let it reuse them by position % 4 without a page showing twice.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		// All four are created up front, so getItem only indexes the list, getCount is always 4,
		// and a position outside 0..3 throws.
		for (int i = 0; i < 4; i++) {
			mFragments.add(new ScheduleDetailFragment());
		}
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/**
	 * Returns the live list, not a copy, so callers reach the same fragment instances the pager
	 * shows.
	 */
	public List<Fragment> getFragments() {
		return mFragments;
	}
}
