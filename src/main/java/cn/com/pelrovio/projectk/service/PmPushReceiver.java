/*
 * BroadcastReceiver that hands the "pm_notification" extra to a callback set after construction;
 * with no callback set, the broadcast is dropped.
 */
package cn.com.pelrovio.projectk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.pelrovio.projectk.domain.PmNotification;

/**
 * 接收PushServiceRemote转发的私信推送（action为本类的全名，附加数据"pm_notification"）
 */
public class PmPushReceiver extends BroadcastReceiver {
	private ReceiveCallBack mCallBack;

	public void setReceiveCallBack(ReceiveCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mCallBack != null) {
			// A missing extra reaches the callback as null; the receiver itself doesn't check it.
			mCallBack.onReceiveCallBack((PmNotification) intent.getSerializableExtra("pm_notification"));
		}
	}

	public interface ReceiveCallBack {
		void onReceiveCallBack(PmNotification pmNotification);
	}
}
