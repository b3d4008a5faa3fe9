/*
 * Builds a paged grid of function entries for the main screen, eight per page, and launches the
 * activity each entry names when it is tapped. Callers first get the empty container from
 * getApplicationView and then call NotifyDataChange. NotifyDataChange uses initViews to inflate
 * one page for each group of eight. It wraps those pages in a ViewPager, adds a row of
 * page-indicator dots and a divider, and resets the page to zero. The pager's page-change listener
 * keeps currentPage in step, and onClick combines that page with the tapped slot to find the
 * function in the shared list.
 */
package cn.com.pelrovio.projectk.act.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Main_Function;
import cn.com.pelrovio.projectk.gl.GlobalVar;

import java.util.ArrayList;
import java.util.List;

public class EntranceViewFactory_2 implements View.OnClickListener {
	/**
	 * 功能区模块
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * 交互Activity
	 */
	private Activity act;
	/**
	 * 资源获取--- >非静态
	 */
	private Resources res;
	/** 当前功能列表显示到第几页 */
	private int currentPage = 0;
	/**
	 * Function entries in display order; entry k sits on page k / 8 in slot k % 8 + 1, and both
	 * initViews and onClick rely on this layout.
	 */
	private List<Main_Function> fuctionlist;

	public EntranceViewFactory_2(Activity act, List<Main_Function> fuctionlist) {
		this.act = act;
		this.fuctionlist = fuctionlist;
		this.res = act.getResources();
	}

	private List<View> initViews() {
		views.clear();
		int viewCount = 0;
		/* 计算页数公式 */
		if (fuctionlist.size() % 8 == 0) {
			viewCount = fuctionlist.size() / 8;
		} else {
			viewCount = (fuctionlist.size() / 8) + 1;
		}
		String pakgeName = act.getPackageName();
		for (int i = 0; i < viewCount; i++) {
			View view = act.getLayoutInflater().inflate(R.layout.main_centralay, null);
			int pageContentcount = 8;
			// Only the last page may be partly filled; a remainder of 0 means it is full, so 16
			// entries leave 8 items on page 2, not 0.
			if (i == viewCount - 1) {
				pageContentcount = fuctionlist.size() % 8;
				pageContentcount = pageContentcount == 0 ? 8 : pageContentcount;
			}
			for (int j = 1; j < pageContentcount + 1; j++) {
				// Slot views are looked up by name with suffixes 1 to 8, so the layout must
				// provide all three ids for every slot used; slots past pageContentcount are left
				// as inflated.
				ImageView img = (ImageView) view.findViewById(res.getIdentifier("main_centraimg_" + j, "id", pakgeName));
				TextView text = (TextView) view.findViewById(res.getIdentifier("main_centratxt_" + j, "id", pakgeName));
				TextView num = (TextView) view.findViewById(res.getIdentifier("main_centratmsg_" + j, "id", pakgeName));
				Main_Function bean = fuctionlist.get(i * 8 + j - 1);
				// The slot's parent container is what is made visible and receives clicks, so
				// onClick identifies the slot by that container's id.
				img.setImageResource(bean.getF_imageId());
				((View) img.getParent()).setVisibility(View.VISIBLE);
				((View) img.getParent()).setOnClickListener(this);
				text.setText(bean.getF_name());
				// The badge shows only for a non-null count other than "0".
				if (bean.getF_msnNum() != null && !bean.getF_msnNum().equals("0")) {
					num.setText(bean.getF_msnNum());
					num.setVisibility(View.VISIBLE);
				} else {
					num.setVisibility(View.GONE);
				}
			}
			views.add(view);
		}
		return views;
	}

	public void setCurrentPage(int page) {
		this.currentPage = page;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the eight slot containers leave the index at 0.
		int currentItemIndex = 0;
		switch (v.getId()) {
		case R.id.main_centralay_1:
			currentItemIndex = 0;
			break;
		case R.id.main_centralay_2:
			currentItemIndex = 1;
			break;
		case R.id.main_centralay_3:
			currentItemIndex = 2;
			break;
		case R.id.main_centralay_4:
			currentItemIndex = 3;
			break;
		case R.id.main_centralay_5:
			currentItemIndex = 4;
			break;
		case R.id.main_centralay_6:
			currentItemIndex = 5;
			break;
		case R.id.main_centralay_7:
			currentItemIndex = 6;
			break;
		case R.id.main_centralay_8:
			currentItemIndex = 7;
			break;
		}
		// Example: on page 2, tapping main_centralay_3 gives index 2 * 8 + 2 = 18.
		Main_Function bean = fuctionlist.get(this.currentPage * 8 + currentItemIndex);
		if (bean.getF_invokeTo().equals("cn.com.pelrovio.projectk.act.legwork.LegWorkActivity")) {
			// Leg work is refused with a toast when IS_OUTWROK is 0; any other value falls through
			// to the plain launch below.
			if (GlobalVar.UserInfo.IS_OUTWROK == 0) {
				Toast.makeText(act, "非外勤人员,不能使用该功能", Toast.LENGTH_LONG).show();
				return;
			}
		} else if (bean.getF_invokeTo().equals("cn.com.pelrovio.projectk.act.dailyweekly.DayWeeklyAct")) {
			// For the daily/weekly activity, junior == 1 launches with a subId extra of 21 and
			// returns; otherwise the plain launch below runs without that extra.
			if (GlobalVar.UserInfo.junior == 1) {
				try {
					Intent intent = new Intent(act, Class.forName(bean.getF_invokeTo()));

					intent.putExtra("subId", 21);
					act.startActivity(intent);
					return;
				} catch (Exception e) {
					Toast.makeText(act, "尚未安装此插件", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return;
				}
			}
		}
		try {
			// The target class is loaded by name, so a class that cannot be found or a failed
			// start shows the not-installed toast instead of throwing.
			Intent intent = new Intent(act, Class.forName(bean.getF_invokeTo()));
			act.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(act, "尚未安装此插件", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	public PagerAdapter getViewPagerAdapter() {
		// Rebuilds the shared views list before the adapter is returned; the adapter reads that
		// list directly, so a later initViews changes what it reports.
		initViews();
		return new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager treat every item as changed on
				// notifyDataSetChanged and recreate its pages.
				return POSITION_NONE;
			}
		};
	}

	private LinearLayout applicationView;

	public LinearLayout getApplicationView() {
		// Each call replaces the container that NotifyDataChange fills, so it must run before
		// NotifyDataChange, and the instance it returns is the one later refreshes use.
		applicationView = new LinearLayout(act);
		return applicationView;
	}

	public void NotifyDataChange() {
		// Clears the previous pager and dots and resets currentPage, so clicks map to page 0 of
		// the rebuilt pager.
		applicationView.removeAllViews();
		currentPage = 0;

		// All sizes below are scaled by onePx; the pager is 180 * onePx high and each dot 14 *
		// onePx square.
		float onePx = GlobalVar.getPx(act);
		applicationView.setOrientation(LinearLayout.VERTICAL);
		applicationView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams applicationViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (180 * onePx));
		/* 创建功能区 */
		ViewPager mViewPager = new ViewPager(act);
		mViewPager.setAdapter(getViewPagerAdapter());
		mViewPager.setBackgroundColor(act.getResources().getColor(R.color.light_gray));

		/* 创建控制区，用于显示当前为第几页 */
		/* 添加 page control 容器Layout */
		final LinearLayout mPagecontrol = new LinearLayout(act);
		mPagecontrol.setBackgroundColor(act.getResources().getColor(R.color.light_gray));
		mPagecontrol.setPadding(0, 0, 0, 5);
		mPagecontrol.setGravity(Gravity.CENTER);
		mPagecontrol.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams pageControlLP = new LinearLayout.LayoutParams((int) (14 * onePx), (int) (14 * onePx));
		pageControlLP.leftMargin = (int) (10 * onePx);
		pageControlLP.rightMargin = (int) (10 * onePx);
		// One dot per page; the first starts with its selected "_p" image because the pager opens
		// on page 0, and a pagecontrolN drawable is needed for every page number reached.
		for (int i = 0; i < views.size(); i++) {
			ImageView image = new ImageView(act);
			if (i == 0) {
				image.setImageResource(R.drawable.pagecontrol1_p);
			} else {
				int id = act.getResources().getIdentifier("pagecontrol" + (i + 1), "drawable", act.getPackageName());
				image.setImageResource(id);
			}
			
			mPagecontrol.addView(image, pageControlLP);
		}
		/* 加载到父容器 */
		applicationView.addView(mViewPager, applicationViewLP);
		applicationView.addView(mPagecontrol);
		ImageView imgLine = new ImageView(act);
		LinearLayout.LayoutParams linePL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linePL.topMargin = (int) (6 * onePx);
		imgLine.setBackgroundResource(R.drawable.listview_divider);
		LinearLayout lineLay = new LinearLayout(act);
		lineLay.setOrientation(LinearLayout.VERTICAL);
		lineLay.setBackgroundColor(act.getResources().getColor(R.color.light_gray));
		lineLay.addView(imgLine, linePL);
		applicationView.addView(lineLay);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int currentPage) {
				// Records the page for onClick, then gives the selected dot its "_p" image and
				// every other dot its plain one.
				setCurrentPage(currentPage);
				for (int i = 0; i < mPagecontrol.getChildCount(); i++) {
					ImageView iv = (ImageView) mPagecontrol.getChildAt(i);
					if (i == currentPage) {
						int id = act.getResources().getIdentifier("pagecontrol" + (i + 1) + "_p", "drawable", act.getPackageName());
						iv.setImageResource(id);
					} else {
						int id = act.getResources().getIdentifier("pagecontrol" + (i + 1), "drawable", act.getPackageName());
						iv.setImageResource(id);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

}
