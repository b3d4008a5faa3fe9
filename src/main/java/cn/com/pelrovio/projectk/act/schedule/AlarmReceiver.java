/*
 * Turns a broadcast that carries a serialized Event under "event" into a status-bar reminder with
 * a fixed title and the event title as its text. Tapping the reminder opens EventDetailActivity2
 * with the same event. Notification id 0 and request code 0 are fixed, so each alarm replaces the
 * previous reminder, and FLAG_UPDATE_CURRENT refreshes the extras of the pending intent.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import cn.pelrovio.gouuse.attendance.R;

public class AlarmReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// The "event" extra must be present, because event.title is read below without a null
		// check.
		Event event = (Event) intent.getSerializableExtra("event");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.androidicon)
				.setTicker("日程提醒")//图标旁边的文字
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)//用户点击此notification后，自动取消该条通知
				.setContentTitle("日程提醒").setContentText(event.title)
				.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE
						| Notification.DEFAULT_LIGHTS)//默认声音、震动和闪灯
				.setVibrate(new long[] { 300, 500 }) //设置震动
				.setLights(Color.GREEN, 300, 1000);//设置闪灯
		Intent completIntent = new Intent(context, EventDetailActivity2.class);
		completIntent.putExtra("event", event);
		PendingIntent peding = PendingIntent.getActivity(context, 0, completIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(peding);
		Notification n = builder.getNotification();
		// Auto-cancel is set on the built notification as well as through setAutoCancel, so a tap
		// dismisses it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, n);
	}

}
