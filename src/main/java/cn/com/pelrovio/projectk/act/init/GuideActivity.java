/*
 * Guide shown after an install or upgrade: five full-screen pages whose images are looked up by
 * reflection from drawable fields named guide_0 to guide_4, with a start button added to the last
 * page. The user leaves either by tapping that button or by dragging past the end of the last
 * page. Both paths open MainActivity when GlobalVar.IS_LOGIN_SUCCESS is set and Login otherwise,
 * then finish the guide. The pager must be built before the listeners are attached, because the
 * start button only exists once the fifth page has been built.
 */
package cn.com.pelrovio.projectk.act.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.main.MainActivity;
import cn.com.pelrovio.projectk.gl.GlobalVar;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GuideActivity extends Activity {

	/**
	 * The drawable fields guide_0 to guide_(PAGE_SIZE-1) are looked up by name, and the start
	 * button is attached at i == 4, the last of these five.
	 */
	private static final int PAGE_SIZE = 5;
	private Button mStartBtn;
	private ViewPager mViewPager;
	private final String tag = "zj";
	private final boolean DEBUG = true;
	private LinearLayout mCircleWrapper;
	private ArrayList<ImageView> mCircleList = new ArrayList<ImageView>();
	private ArrayList<View> mPageList = new ArrayList<View>();
	private int mCurrentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);
		initViewpager();
		// This call must follow initViewpager, because mStartBtn is still null until the fifth
		// page has been built.
		initListener();
	}

	@SuppressWarnings("unused")
	private void initCircle() {
		mCircleWrapper = (LinearLayout) findViewById(R.id.guide_circle_wrapper);
		for (int i = 0; i < mPageList.size(); i++) {
			float circlePadding = this.getResources().getDimension(R.dimen.circle_padding);
			ImageView imageView = new ImageView(this);
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.point_green_p);
			} else {
				imageView.setBackgroundResource(R.drawable.point_green);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) circlePadding, 0, (int) circlePadding, 0);
			mCircleList.add(imageView);
			mCircleWrapper.addView(imageView, params);

		}
	}

	private void initViewpager() {
		// A raw Class is kept here so the drawable ids can be fetched with getField by name.
		Class drawable = R.drawable.class;

		mViewPager = (ViewPager) findViewById(R.id.guide_viewPage);
		for (int i = 0; i < PAGE_SIZE; i++) {
			RelativeLayout guideLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.guide_image, null);
			ImageView guideImg = (ImageView) guideLayout.findViewById(R.id.guide_imgview);
			try {
				Field field = drawable.getField("guide_" + i);
				// The field is static, so the argument passed to get is ignored. Its boxed int
				// value is turned into a string and parsed back into a resource id.
				guideImg.setImageResource(Integer.valueOf(field.get(R.drawable.class).toString()));

				// A page is added only when its field lookup succeeds. If a field is missing, that
				// page is skipped, the list ends up shorter than PAGE_SIZE, and on i == 4 no
				// button is created.
				mPageList.add(guideLayout);
				if (i == 4) {
					mStartBtn = new Button(this);
					mStartBtn.setBackgroundResource(R.drawable.img_guide_start);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// The button sits 30 pixels above the bottom edge, centred horizontally.
					params.setMargins(0, 0, 0, 30);
					guideLayout.addView(mStartBtn, params);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
		mViewPager.setAdapter(new GuidePagerAdapter(mPageList));
	}

	/**
	 * 初始化事件监听
	 */
	private void initListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starting at -1 means the very first scroll callback cannot count as a previous zero
			// offset.
			private int lastValue = -1;
			private boolean isScrolling = false;
			private boolean left = false;
			private boolean right = false;
			private boolean isStarted = false;

			@Override
			public void onPageSelected(int position) {//滑动到第几个页面
				mCurrentPosition = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// mCurrentPosition is written by onPageSelected, so this branch is only taken
				// while the last built page is selected.
				if (mCurrentPosition == mPageList.size() - 1) {
					// The redirect needs two scroll callbacks in a row with a zero pixel offset
					// while on the last page. The final callback of the swipe that arrives there
					// follows a nonzero one, so it alone does not trigger. isStarted lets this
					// path redirect at most once.
					if (positionOffsetPixels == 0 && lastValue == 0 && !isStarted) {//最后一页滑到不能滑为止
						if (GlobalVar.IS_LOGIN_SUCCESS) {//登录成功跳到主页面
							isStarted = true;
							redirectToMain();
						} else {
							isStarted = true;
							redirectToLogin();
						}
					}

				}
				lastValue = positionOffsetPixels;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The guard covers the case where the fifth page, and with it the button, was never built.
		if (mStartBtn != null) {
			mStartBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GlobalVar.IS_LOGIN_SUCCESS) {
						redirectToMain();
					} else {
						redirectToLogin();
					}
				}
			});
		}

	}

	private void redirectToMain() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_show, R.anim.translate_hide);
		// Finishing the guide keeps the back button from returning to it.
		finish();
	}

	private void redirectToLogin() {
		startActivity(new Intent(this, Login.class));
		overridePendingTransition(R.anim.translate_show, R.anim.translate_hide);
		finish();
	}

	void debug(String message) {
		Log.i(tag, message);
	}

	/**
	 * Wraps the prebuilt page list without copying it. Pages are attached on demand and detached
	 * by position, and each page view is its own key, matched by identity.
	 */
	public class GuidePagerAdapter extends PagerAdapter {
	
		private ArrayList<View> mViews;

		public GuidePagerAdapter(ArrayList<View> mPageList) {
			this.mViews = mPageList;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public int getCount() {
			
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
