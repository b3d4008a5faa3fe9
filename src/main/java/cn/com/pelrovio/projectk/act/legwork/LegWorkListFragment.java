/*
 * Base for paged list screens; subclasses supply the request, the paging id and the adapter.
 * mDatas is shared with the adapter. The mLoading and mHasMore flags gate the scroll listener, so
 * only one request runs at a time. Paging stops after an empty page, a last row whose id is 0, or
 * a failed request. A page with min id 0 replaces the list, and later pages append to it.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.ViewHolderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List page of the outwork module. It loads the newest page and, when the list is scrolled to its
 * end, the page older than the last row (its id as min id). The left button opens the menu.
 */
public abstract class LegWorkListFragment<T> extends LegWorkBaseFragment
{
	protected ListView mListView;
	protected ArrayList<T> mDatas = new ArrayList<T>();
	protected BaseAdapter mAdapter;
	/**
	 * True while a request is out, so repeated onScroll calls at the end of the list do not send
	 * duplicate requests.
	 */
	private boolean mLoading;
	/**
	 * Starts false, so no paging happens until a page succeeds and sets it.
	 */
	private boolean mHasMore;

	/** 加载一页，minId为0时加载最新一页 */
	protected abstract void loadPage(int minId, HttpRequestCallBackCommon<List<T>> callBack);

	/** 分页用的id，0表示不分页 */
	protected abstract int getPageId(T item);

	protected abstract BaseAdapter createAdapter();

	@Override
	protected int getContentView()
	{
		return R.layout.legwork_list_layout;
	}

	@Override
	protected int getActionBarLeftImageResource()
	{
		return R.drawable.slide_menu_icon;
	}

	@Override
	protected int getActionBarRightImageResource()
	{
		return 0;
	}

	@Override
	protected void onActionBarLeftClick()
	{
		((LegWorkActivity) mActivity).showMenu();
	}

	@Override
	protected void onActionBarRightClick()
	{
	}

	@Override
	protected void initVariable()
	{
		mAdapter = createAdapter();
	}

	@Override
	protected void initView()
	{
		mListView = getView(R.id.listview, mRootView);
		mStubNoData = getView(R.id.stub_no_data, mRootView);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void initData()
	{
		// Only the newest page is fetched at start.
		load(0);
	}

	@Override
	protected void initListener()
	{
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Fires when the last row is visible; for example, rows 10 to 19 visible out of 20
				// gives 10 + 10 >= 20, so the next page loads with the last row's id. The
				// totalItemCount > 0 check keeps an empty list from paging.
				if (mHasMore && !mLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					load(getPageId(mDatas.get(mDatas.size() - 1)));
			}
		});
	}

	protected void load(final int minId)
	{
		mLoading = true;
		loadPage(minId, new HttpRequestCallBackCommon<List<T>>()
		{
			@Override
			public void onSuccess(List<T> result)
			{
				mLoading = false;
				// Only a first-page load clears the list, so load(0) replaces stale rows while
				// later pages append.
				if (minId == 0)
					mDatas.clear();
				if (result != null)
					mDatas.addAll(result);
				// Another page is expected only if this one has rows and its last row has a
				// nonzero id. A last id of 0 ends paging.
				mHasMore = result != null && !result.isEmpty() && getPageId(result.get(result.size() - 1)) != 0;
				mAdapter.notifyDataSetChanged();
				// showNoDataView runs before mNoDataView is used. The else branch checks for null
				// because that view may never have been set when data arrives on the first load.
				if (mDatas.isEmpty())
				{
					showNoDataView();
					mNoDataView.setVisibility(View.VISIBLE);
				} else if (mNoDataView != null)
					mNoDataView.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(String msg)
			{
				mLoading = false;
				// mDatas is left as it was. Paging stays off until another load succeeds and sets
				// the flag again.
				mHasMore = false;
			}
		});
	}

	/** 三行的列表项：标题、副标题、日期 */
	protected abstract class RowAdapter extends BaseAdapter
	{
		/**
		 * Subclasses map one item to its title, subtitle and date, in that order.
		 */
		protected abstract String[] getTexts(T item);

		@Override
		public int getCount()
		{
			return mDatas.size();
		}

		@Override
		public T getItem(int position)
		{
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are inflated once and then recycled. ViewHolderUtils.get looks up the three
			// text views on the row.
			if (convertView == null)
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.legwork_list_item, null);
			// getTexts must return at least three strings; fewer makes the indexing below throw
			// ArrayIndexOutOfBoundsException.
			String[] texts = getTexts(getItem(position));
			((TextView) ViewHolderUtils.get(convertView, R.id.item_txt_title)).setText(texts[0]);
			((TextView) ViewHolderUtils.get(convertView, R.id.item_txt_sub)).setText(texts[1]);
			((TextView) ViewHolderUtils.get(convertView, R.id.item_txt_date)).setText(texts[2]);
			return convertView;
		}
	}
}
