// Stand-in for the pull-to-refresh library's PullToRefreshListView: a ListView in a PullToRefreshBase.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			showIfFilled();
		}
	};

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView list = new ListView(context);
		// Row 0 is an empty header, so item positions start at 1, as the callers count them.
		list.addHeaderView(new View(context), null, false);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && isReadyForPull(-1))
					reachedEnd();
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		return list;
	}

	@Override
	protected boolean isReadyForPull(int direction) {
		ListView l = getRefreshableView();
		int n = l.getChildCount();
		if (l.getVisibility() != VISIBLE)
			return direction > 0;
		if (direction > 0)
			return l.getFirstVisiblePosition() == 0 && (n == 0 || l.getChildAt(0).getTop() >= l.getPaddingTop());
		return n > 0 && l.getCount() > l.getHeaderViewsCount() && l.getLastVisiblePosition() == l.getCount() - 1
				&& l.getChildAt(n - 1).getBottom() <= l.getHeight() - l.getPaddingBottom();
	}

	/** The list comes back from a failure picture once the adapter has rows. */
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		getRefreshableView().setAdapter(adapter);
		showIfFilled();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	private void showIfFilled() {
		if (mAdapter != null && mAdapter.getCount() > 0)
			hideFailure();
	}
}
