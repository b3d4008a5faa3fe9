/*
 * Builds a row of equal-width text tabs from the titles of a ViewPager's adapter, and keeps the
 * current page's tab highlighted. setViewPager must be called after the pager has its adapter. It
 * rebuilds the tabs, makes each tab jump to its page, and registers this view as the pager's page
 * listener. onPageSelected then recolours every tab on each page change.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

/**
 * 标签栏：每页一个标签（标题取自适配器），点击切换页面，当前页的标签高亮
 */
public class PagerTab extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;

	public PagerTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// The old tabs are removed, so calling this again with another pager leaves no stale tabs.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy of i, which the click listener needs, binds each tab to its own page
			// index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// setOnPageChangeListener replaces any listener the pager had. The call after it paints
		// the first highlight, because no page change has happened yet.
		viewPager.setOnPageChangeListener(this);
		onPageSelected(viewPager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			// The selected tab gets white text on the title colour, and the others get dark text
			// on a transparent background.
			tab.setTextColor(i == position ? 0xFFFFFFFF : getResources().getColor(R.color.clocking_font_color_black));
			tab.setBackgroundResource(i == position ? R.color.title_bg : android.R.color.transparent);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
