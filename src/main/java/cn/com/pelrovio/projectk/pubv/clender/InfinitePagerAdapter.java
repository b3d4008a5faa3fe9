/*
 * Delegating PagerAdapter that reports Integer.MAX_VALUE pages and maps each position to position
 * % count of the wrapped adapter; every other call is forwarded unchanged, so views and saved
 * state belong to the wrapped adapter.
 */
package cn.com.pelrovio.projectk.pubv.clender;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Endless wrapper: position n shows page n % count of the wrapped adapter, which needs more
 * pages than the pager keeps at once.
 */
public class InfinitePagerAdapter extends PagerAdapter {
	private PagerAdapter mAdapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 wrapped pages, positions 4 and 7 both become page 1; a wrapped count of 0 makes
		// the modulo throw ArithmeticException.
		return mAdapter.instantiateItem(container, position % mAdapter.getCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mAdapter.destroyItem(container, position % mAdapter.getCount(), object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mAdapter.setPrimaryItem(container, position % mAdapter.getCount(), object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		mAdapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		mAdapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Passed through unchanged, since the wrapped adapter created the objects being compared.
		return mAdapter.isViewFromObject(view, object);
	}

	@Override
	public Parcelable saveState() {
		return mAdapter.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		mAdapter.restoreState(state, loader);
	}
}
