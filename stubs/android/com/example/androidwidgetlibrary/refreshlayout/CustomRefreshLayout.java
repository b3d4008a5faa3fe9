// Stand-in for the maker's widget library CustomRefreshLayout: support-v4's SwipeRefreshLayout with a one-colour bar.
package com.example.androidwidgetlibrary.refreshlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CustomRefreshLayout extends SwipeRefreshLayout {

	public CustomRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** colorRes: a colour resource id, used for all four bands of the progress bar */
	public void setColorScheme(int colorRes) {
		setColorScheme(colorRes, colorRes, colorRes, colorRes);
	}
}
