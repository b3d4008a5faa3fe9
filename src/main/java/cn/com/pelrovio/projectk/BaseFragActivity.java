/*
 * Base screen that combines a sliding menu, fragment switching and push-notification badges on the
 * menu rows. onCreate registers a PushReceiver, and onDestroy unregisters it. On each push, the
 * notification is stored, the badge counts for mAppId are recomputed into menuBeans, menuAdapter
 * is refreshed and the optional fragmentActivityCallBack is told. changeFragment adds each
 * fragment instance once, shows it and hides the previous one, then clears the badge that belongs
 * to it. Both the push path and changeFragment call menuAdapter without a null check, so a
 * subclass must set menuAdapter (and mAppId) before either can run.
 */
package cn.com.pelrovio.projectk;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.clocking.ExtraWorkFragment;
import cn.com.pelrovio.projectk.act.clocking.LeaveFragment;
import cn.com.pelrovio.projectk.act.clocking.WaitMeApprovalListFragment;
import cn.com.pelrovio.projectk.act.clocking.WorkRecordFragment;
import cn.com.pelrovio.projectk.domain.PushNotification;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;
import cn.com.pelrovio.projectk.service.ActivityManager;
import cn.com.pelrovio.projectk.service.PushReceiver;
import cn.com.pelrovio.projectk.util.MessageUpdateUtil;
import cn.com.pelrovio.projectk.util.NotificationUtil;

import com.androidquery.AQuery;
import com.example.androidwidgetlibrary.slidingmenu2.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class BaseFragActivity extends FragmentActivity {
	public SlidingMenu menu;
	public static final String TAG = "zj";
	public static final boolean DEBUG = true;
	public FragmentActivityCallBack fragmentActivityCallBack;
	public Menu_Adapter menuAdapter;
	public List<SlideMenuBean> menuBeans = new ArrayList<SlideMenuBean>();
	public AQuery mAQuery;
	public NotificationUtil mNotificationUtil;
	public int mAppId;

	/**
	 * 推送消息的广播接收者对象；
	 */
	private PushReceiver mReceiver;

	/**
	 * 接收到推送消息的回调，用来传递有新推送消息过来时，更新界面UI的；
	 */
	private PushReceiver.ReceiveCallBack mReceiveCallBack = new PushReceiver.ReceiveCallBack() {
		// Stores the notification before recounting, so the new badge totals include it.
		@Override
		public void onReceiverCallBackListener(PushNotification pushNotification) {
			mNotificationUtil.addPushNotification(pushNotification);
			mNotificationUtil.setNotificationCount(mAppId, menuBeans);
			menuAdapter.notifyDataSetChanged();
			if (fragmentActivityCallBack != null) {
				fragmentActivityCallBack.onReceive();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mAQuery = new AQuery(this);
		mNotificationUtil = NotificationUtil.getInstance(this);
		ActivityManager.getInstant().saveActivity(this);
		registerPushReceiver();

	}

	/**
	 * 用来存储和记录已经被FragmentTransiction添加了的fragment;
	 */
	private List<Fragment> addedFrags;
	/**
	 * 当前显示的fragment
	 */
	private Fragment pub_fg;

	/**
	 * Instances are matched by reference, so a new instance of an already shown class is added
	 * again. Trace: A → add and show A. B → add B, hide A, show B. A again → no add, hide B, show
	 * A. Asking for the fragment already on top commits nothing, but updateMessageNum still runs.
	 */
	protected void changeFragment(int res_id, Fragment fg) {
		if (addedFrags == null) {
			addedFrags = new ArrayList<Fragment>();
		}
		boolean isAdded = false;
		for (Fragment fg_added : addedFrags) {
			if (fg_added == fg) {
				isAdded = true;
			}
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (!isAdded) {
			fragmentTransaction.add(res_id, fg);
			addedFrags.add(fg);
		}
		// First call: there is nothing to hide, so only the show is committed.
		if (pub_fg == null) {
			pub_fg = fg;
			fragmentTransaction.show(pub_fg);
			fragmentTransaction.commit();
		} else if (pub_fg != fg) {

			fragmentTransaction.hide(pub_fg);
			fragmentTransaction.show(fg);
			fragmentTransaction.commit();
			pub_fg = fg;
		}

		updateMessageNum(fg);
	}

	protected SlidingMenu initSlidMenu() {
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(1);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setMode(0);
		menu.setFadeDegree(0);
		menu.attachToActivity(this, 1);
		menu.setMenu(R.layout.slidlingmenu_menu);
		menu.showContent();
		return menu;
	}

	/**
	 * Unlike the variant above, this one takes any menu layout and opens with the menu showing
	 * instead of the content.
	 */
	protected SlidingMenu initSlidMenu(int res_lay) {
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(1);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0);
		menu.attachToActivity(this, 1);
		menu.setMenu(res_lay);
		menu.showMenu(false);
		return menu;
	}

	protected Fragment getTopShowFrag() {

		return pub_fg;
	}

	public void showSlidmenuContent(boolean is_show) {

		if (menu != null)
			menu.showContent(is_show);
	}

	public void showSlidmenuMenu() {
		if (menu != null)
			menu.showMenu();
	}

	public View getSlidChildView(int res_id) {

		// Returns null while no sliding menu has been created.
		return menu != null ? menu.findViewById(res_id) : null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstant().removeActivity(this);
		// Unregisters only when a receiver was registered in onCreate.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * 注册广播接收者；定义好接收到推送时的回调函数；
	 */
	private void registerPushReceiver() {
		mReceiver = new PushReceiver(mReceiveCallBack);
		// The filter action is PushReceiver's full class name, so pushes only arrive here when
		// broadcast with that action.
		IntentFilter filter = new IntentFilter(PushReceiver.class.getName());
		registerReceiver(mReceiver, filter);
	}

	public void setFragmentActivityCallBack(FragmentActivityCallBack fragmentActivityCallBack) {
		this.fragmentActivityCallBack = fragmentActivityCallBack;
	}

	public interface FragmentActivityCallBack {
		public void onReceive();
	}

	/**
	 * Maps the four clocking fragments to app 3 and a sub-id (10 leave, 11 extra work, 12 work
	 * record, 14 awaiting approval), or in the v2 screen (mAppId 23) to 75, 76, 77 and 80. It uses
	 * an exact class match, so subclasses and other fragments leave counts untouched.
	 */
	private void updateMessageNum(Fragment fragment) {
		int appId = 0;
		int subId = 0;

		if (fragment.getClass().equals(ExtraWorkFragment.class)) {
			appId = 3;
			subId = 11;
		} else if (fragment.getClass().equals(LeaveFragment.class)) {
			appId = 3;
			subId = 10;
		} else if (fragment.getClass().equals(WorkRecordFragment.class) || fragment.getClass().equals(cn.com.pelrovio.projectk.act.kaoqin.WorkRecordFragment.class)) {
			appId = 3;
			subId = 12;
		} else if (fragment.getClass().equals(WaitMeApprovalListFragment.class)) {
			appId = 3;
			subId = 14;
		}
		// Any other fragment, such as a detail page, leaves the counts untouched.
		if (appId == 0 || subId == 0) {
			return;
		}
		// 新版考勤（act.kaoqin.ClockingAct，应用23）的同一页面用另一组子id
		if (mAppId == 23) {
			appId = 23;
			// Sub-id 14 (awaiting approval) falls through to 80. For example, LeaveFragment gives
			// 10 and then 75.
			subId = subId == 10 ? 75 : subId == 11 ? 76 : subId == 12 ? 77 : 80;
		}
		// Marks the item as updated and clears its notification, then recounts every menu badge
		// for mAppId and redraws the menu.
		MessageUpdateUtil.getInstance(this).update(appId, subId);
		NotificationUtil.getInstance(this).clearNotification(appId, subId);
		mNotificationUtil.setNotificationCount(mAppId, menuBeans);
		menuAdapter.notifyDataSetChanged();
	}

	public void debug(String msg) {
		// DEBUG is a compile-time true, so every call logs at info level under tag "zj".
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

}
