/*
 * Catches the IllegalArgumentException that ViewPager's touch interception can throw during
 * multi-touch and reports the event as not intercepted. The child view keeps the gesture and the
 * exception does not propagate.
 */
package cn.com.pelrovio.projectk.act.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that survives the pointer-index error ViewPager throws when a zooming image view hands
 * a multi-touch gesture back to it.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
