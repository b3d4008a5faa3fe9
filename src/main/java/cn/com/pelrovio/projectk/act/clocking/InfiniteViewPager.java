/*
 * A ViewPager that jumps to page OFFSET whenever an adapter is set, so an adapter that reports
 * many pages can be swiped backward as well as forward.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager for endless adapters: it starts at page OFFSET, so both directions can be swiped.
 */
public class InfiniteViewPager extends ViewPager {
	public static final int OFFSET = 1000;

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		setCurrentItem(OFFSET);
	}
}
