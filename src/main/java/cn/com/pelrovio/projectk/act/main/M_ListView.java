/*
 * A ListView with a pull-to-refresh header, driven by the header's top padding, and a footer for
 * loading more rows at the bottom. While the list sits at its top, touch moves stretch the
 * header's top padding by a third of the finger's travel. On release the padding either starts the
 * refresh listener and parks at half of maxPading, or a TailThread shrinks it back to zero through
 * mHandler. While STATE is refreshing every touch is consumed, until stopRefreshing retracts the
 * header. setHeadView must run before any touch or stopRefreshing, because headView and
 * mFooterView are used without null checks.
 */
package cn.com.pelrovio.projectk.act.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

public class M_ListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Set by onScroll; onTouchEvent only anchors a pull when this is 0.
	 */
	private int firstItemIndex;
	private static final int STATE_FINISHED = 0;
	private static final int STATE_REFRESHING = 1;
	/**
	 * Y of the previous ACTION_MOVE, compared with the current one to tell a downward pull from a
	 * drag back up.
	 */
	private int lastTouch_Y;
	/**
	 * 触摸点在屏幕上的坐标Y
	 */
	private int touchScreen_Y;// 注意 一次touch事件中 Y的变化是收放复杂的

	private LinearLayout headView;
	private View mFooterView;
	private OnRefreshingListener refreshingLinstener;
	private OnFooterLoadingListener footerloadingLinstener;
	private OnHeaderPadingChangeListener headerPadinglistener;
	private int STATE = STATE_FINISHED;

	/**
	 * Largest visibleItemCount seen so far; it never shrinks.
	 */
	private int inited_diplayItemNum = 0;

	/**
	 * Upper limit for the header's top padding; it also sets the refresh threshold and the padding
	 * held while refreshing.
	 */
	private int maxPading = 0;
	private boolean isSeeTheFinalItem = false;

	public M_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
		mGestureDetector = new GestureDetector(new YScrollDetector());
		setFadingEdgeLength(0);
	}

	public M_ListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
		mGestureDetector = new GestureDetector(new YScrollDetector());
	}

	/**
	 * Adds the header as a non-selectable header view and inflates the footer with its progress
	 * shown, but does not attach the footer; showFooterView does that.
	 */
	public void setHeadView(LinearLayout headView, int maxPading) {
		this.headView = headView;
		this.maxPading = maxPading;
		addHeaderView(headView, null, false);
		mFooterView = LayoutInflater.from(getContext()).inflate(
				R.layout.listview_footer, null);
		mFooterView.findViewById(R.id.list_footer_progress).setVisibility(
				View.VISIBLE);
		TextView tv = (TextView) mFooterView
				.findViewById(R.id.list_footer_txt);
		tv.setText("正在加载 ...");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 判断滚动到底部
			if (view.getLastVisiblePosition() == view.getCount() - 1) {

				// The last visible position matches even when the last row is only partly shown,
				// so its bottom must also equal the list's own height before more rows are loaded.
				View lastItemView = getChildAt(getChildCount() - 1);
				int final_item_bottom = lastItemView.getBottom();
				int bottom = getBottom() - getTop();
				if (bottom == final_item_bottom && footerloadingLinstener != null) {
					footerloadingLinstener.exucte();
				}
			}

			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		}
	}

	public void showFooterView() {
		// The parent check keeps the footer from being added twice; removeFooterView mirrors it.
		if (mFooterView.getParent() == null) {
			addFooterView(mFooterView, null, false);
		}
	}

	public void removeFooterView() {
		if (mFooterView.getParent() != null) {
			removeFooterView(mFooterView);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (inited_diplayItemNum <= visibleItemCount) {
			inited_diplayItemNum = visibleItemCount;
		}
		// Example: first visible 10, 6 items counted and 16 in total gives 16 >= 16, so the final
		// item counts as seen.
		int final_item_index = firstVisibleItem + inited_diplayItemNum;
		if (final_item_index >= totalItemCount) {
			isSeeTheFinalItem = true;
		} else {
			isSeeTheFinalItem = false;
		}

		firstItemIndex = firstVisibleItem;

	}

	/**
	 * Decides whether onTouchEvent passes the event on to ListView scrolling; TailThread sets it
	 * back to true once the header has retracted.
	 */
	boolean touchEvent_SuperCanhandle = false;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (STATE != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) ev.getY();
				// A touchScreen_Y of 0 means no pull anchor yet; with no anchor, or any move above
				// it, padding resets and scrolling goes back to ListView.
				if (touchScreen_Y != 0 && headView.getPaddingTop() >= 0) {
					if (tempY - touchScreen_Y >= 0) {
						if (tempY > lastTouch_Y) {
							// Padding is a third of the finger's travel; with maxPading 100, a
							// 330px drag would give 110, so the move is ignored and the padding
							// stays at its last value.
							if ((tempY - touchScreen_Y) / 3 > this.maxPading) {
								break;
							}
							headView.setPadding(0, (tempY - touchScreen_Y) / 3,
									0, 0);

						} else {
							// When moving back up, padding follows the raw distance, but only if
							// that shrinks it.
							if (tempY - touchScreen_Y < headView
									.getPaddingTop()) {
								headView.setPadding(0, tempY - touchScreen_Y,
										0, 0);
							}
						}
						touchEvent_SuperCanhandle = false;

					} else {
						headView.setPadding(0, 0, 0, 0);
						touchScreen_Y = 0;
						touchEvent_SuperCanhandle = true;
					}

				} else {
					headView.setPadding(0, 0, 0, 0);
					touchScreen_Y = 0;
					touchEvent_SuperCanhandle = true;
				}
				// The anchor is set only when the first row is visible and the header sits flush
				// at the top with no padding, so a pull can only start from the top of the list.
				if (firstItemIndex == 0 && headView.getTop() == 0
						&& headView.getPaddingTop() == 0
						&& touchScreen_Y != tempY) {
					touchScreen_Y = tempY;
				}
				if (tempY < lastTouch_Y) {
					int paddingTop = headView.getPaddingTop();
					// Rebases the anchor so the current padding matches the new finger position
					// and the next downward move continues from it.
					if (touchScreen_Y != 0) {
						touchScreen_Y = tempY - paddingTop;
					}

				}
				if (headerPadinglistener != null) {
					headerPadinglistener.onchange(headView.getPaddingTop(),
							headView.getMeasuredHeight());
				}
				lastTouch_Y = tempY;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Integer math: maxPading 200 gives 200/3*2 = 132, so releasing at 132 or more
				// starts a refresh; with no refresh listener the header just retracts.
				if (headView.getPaddingTop() < 0 || headView.getPaddingTop() >= maxPading / 3 * 2) {
					if (refreshingLinstener != null) {
						STATE = STATE_REFRESHING;
						refreshingLinstener.exucte();
						// The message's what field carries the padding in pixels to mHandler.
						mHandler.sendEmptyMessage(maxPading / 2);
					} else {
						new TailThread(headView.getPaddingTop()).start();
					}
				} else {
					new TailThread(headView.getPaddingTop()).start();
				}
				touchScreen_Y = 0;
				break;

			default:
				break;
			}
			if (touchEvent_SuperCanhandle) {
				return super.onTouchEvent(ev);

			} else {
				return true;
			}
		} else {
			return true;
		}

	}

	/**
	 * <p>
	 * Detect if the Y axis scroll is more than X axis.
	 * 
	 * 
	 */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returns true only for mostly vertical moves, so onInterceptTouchEvent takes those
		 * gestures away from child views.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return Math.abs(distanceY) >= Math.abs(distanceX);
		}
	}

	/**
	 * Runs on the thread that created the view, which lets TailThread change padding through it;
	 * msg.what is the new top padding.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			headView.setPadding(0, msg.what, 0, 0);
			if (headerPadinglistener != null) {
				headerPadinglistener.onchange(msg.what,
						headView.getMeasuredHeight());
			}
		}

	};
	/**
	 * External outer interaction used operations - gesture detector
	 */
	GestureDetector mGestureDetector;

	public void setOnHeaderPadingChangeListener(
			OnHeaderPadingChangeListener headerPadinglistener) {
		this.headerPadinglistener = headerPadinglistener;
	}

	public void setOnRefreshingListener(
			OnRefreshingListener refreshingLinstener) {
		this.refreshingLinstener = refreshingLinstener;
	}

	public void setOnFooterLoadingListener(
			OnFooterLoadingListener footerloadingLinstener) {
		this.footerloadingLinstener = footerloadingLinstener;
	}

	/**
	 * Resets STATE so touches are handled again, then retracts the header from its current
	 * padding.
	 */
	public void stopRefreshing() {
		STATE = STATE_FINISHED;
		new TailThread(headView.getPaddingTop()).start();

	}

	/**
	 * 逐步收回headView的paddingTop
	 */
	private class TailThread extends Thread {
		/**
		 * A budget of 500 counted down by 10 per step gives 50 steps of about 2 ms each.
		 */
		long runTime = 5 * 100;
		float currentPading;
		float decrement = 0;

		public TailThread(int currentPading) {
			this.currentPading = currentPading;
			// Example: padding 150 gives a decrement of 3, so the steps send 147, 144 and so on
			// toward 0; a negative padding rises toward 0 the same way.
			this.decrement = currentPading / (float) 50;
		}

		@Override
		public void run() {
			while (runTime > 0) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				currentPading -= decrement;
				runTime -= 10;
				mHandler.sendEmptyMessage((int) currentPading);
			}
			// After the last step a final 0 is sent, so rounding leaves no padding behind.
			touchEvent_SuperCanhandle = true;
			mHandler.sendEmptyMessage(0);
			super.run();
		}
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The super call keeps ListView's own touch tracking current even though its result is
		// ignored.
		super.onInterceptTouchEvent(ev);
		return mGestureDetector.onTouchEvent(ev);
	}

	public interface OnRefreshingListener {
		void exucte();
	}

	public interface OnFooterLoadingListener {
		void exucte();
	}

	public interface OnHeaderPadingChangeListener {
		void onchange(int padingtop, int headerview_heiht);
	}
}
