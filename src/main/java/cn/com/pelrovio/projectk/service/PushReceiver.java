/*
 * BroadcastReceiver given its callback at construction; onReceive forwards the "notification"
 * extra only when both the extra and the callback are non-null, so anything else is dropped
 * silently.
 */
package cn.com.pelrovio.projectk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.pelrovio.projectk.domain.PushNotification;

/**
 * 接收PushServiceRemote转发的推送（action为本类的全名，附加数据"notification"）
 */
public class PushReceiver extends BroadcastReceiver {
	private ReceiveCallBack mCallBack;

	public PushReceiver(ReceiveCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast throws ClassCastException if the extra holds another Serializable type.
		PushNotification notification = (PushNotification) intent.getSerializableExtra("notification");
		if (notification != null && mCallBack != null) {
			mCallBack.onReceiverCallBackListener(notification);
		}
	}

	public interface ReceiveCallBack {
		void onReceiverCallBackListener(PushNotification pushNotification);
	}
}
