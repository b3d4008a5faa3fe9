/*
 * Sets a ListView's height to the sum of all its rows, each measured on its own, plus the dividers
 * between them.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 让嵌在 ScrollView 里的 ListView 按全部行的高度展开
 */
public class ListViewUtility {

	public static void setListviewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		int width = listView.getWidth();
		// Before layout the width is 0, so rows are measured without a width limit; after layout
		// they are measured at the list's width, so wrapped text gets its real height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
				width == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n−1 dividers. For example, 3 rows of 50 pixels with 2-pixel dividers give
		// 154. The max keeps an empty adapter at 0.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}
}
