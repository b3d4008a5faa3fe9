/*
 * Keeps unread push counts in a two-level map (app id to sub id to count). addPushNotification
 * fills it and setNotificationCount reads it to set the menu badges. Each push key is counted
 * once, and the key set is never emptied, so clearing counts never lets a push already seen be
 * counted again. The static notify posts status-bar notifications under a static id that grows by
 * one per call, starting at 1, so no notification replaces another.
 */
package cn.com.pelrovio.projectk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.com.pelrovio.projectk.domain.PushNotification;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 未读推送的计数（按应用id和消息子id），给侧滑菜单显示角标；也负责发出和清除状态栏通知。
 */
public class NotificationUtil {
	/**
	 * 公告推送在广播前被改成的应用id
	 */
	private static final int APP_ID_GONGGAO = 1000;
	private static NotificationUtil instance;
	private static int mNotifyId;
	private Context mContext;
	private SparseArray<SparseIntArray> mCounts = new SparseArray<SparseIntArray>();
	/**
	 * 已计数的推送；同一条广播会被主界面和侧滑界面各收到一次，只计一次
	 */
	private Set<String> mCountedKeys = new HashSet<String>();

	private NotificationUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized NotificationUtil getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationUtil(context);
		}
		return instance;
	}

	/**
	 * 发出状态栏通知，每条用新的id，不会互相覆盖
	 */
	public static synchronized void notify(Context context, Notification notification) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(++mNotifyId, notification);
	}

	public void addPushNotification(PushNotification notification) {
		// Set.add returns false for a key already seen, so a second delivery leaves the counts
		// unchanged.
		if (!mCountedKeys.add(notification.getKey())) {
			return;
		}
		SparseIntArray subs = mCounts.get(notification.getApp_id());
		if (subs == null) {
			subs = new SparseIntArray();
			mCounts.put(notification.getApp_id(), subs);
		}
		// A sub id with no entry reads as 0, so the first push for it stores 1.
		subs.put(notification.getSub_id(), subs.get(notification.getSub_id()) + 1);
	}

	/**
	 * 按每个菜单项的messageAppID（消息子id）填入该应用的未读条数，没有未读时为null
	 */
	public void setNotificationCount(int appId, List<SlideMenuBean> menuBeans) {
		SparseIntArray subs = mCounts.get(appId);
		for (SlideMenuBean bean : menuBeans) {
			// Example: with app counts {3: 2}, a row whose messageAppID is "3" gets "2", while a
			// row with "7" or with no id gets null; a non-null id must parse as an int.
			int count = subs == null || bean.getMessageAppID() == null ? 0 : subs.get(Integer.parseInt(bean.getMessageAppID()));
			bean.setMessage(count > 0 ? String.valueOf(count) : null);
		}
	}

	public void clearNotification(int appId, int subId) {
		SparseIntArray subs = mCounts.get(appId);
		if (subs != null) {
			subs.delete(subId);
		}
	}

	public void clearNotification(int appId) {
		mCounts.remove(appId);
	}

	public void clearGongGaoNotification() {
		clearNotification(APP_ID_GONGGAO);
	}

	/**
	 * 清空所有计数，并撤下本应用发出的状态栏通知
	 */
	public void clearAllNotifications() {
		mCounts.clear();
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
