/*
 * Serves a fixed list of fragments to a ViewPager, with one title per page. titles must hold at
 * least as many entries as fragments, in the same order, or getPageTitle throws. Both lists are
 * kept by reference, not copied.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> mFragments;
	private List<String> mTitles;

	public TabFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List<String> titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}
}
