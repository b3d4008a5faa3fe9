/*
 * Keeps a socket.io connection to a push server for a bound Android service and turns server
 * events into notifications and in-package broadcasts. onBind stores the parcelable connection
 * config and connects when the user's push setting is on. The connect callback registers one
 * listener per non-empty channel name and records it in a map keyed by event name; onUnbind and
 * the binder's disconnect walk that map to remove them. Message-channel events become a system
 * notification plus a broadcast, while PM-channel events are only rebroadcast. The binder lets
 * clients emit on the "im" event, add channels, connect and disconnect.
 */
package cn.com.pelrovio.projectk.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.clocking.ClockingAct;
import cn.com.pelrovio.projectk.act.contacts.ContactsAct;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.legwork.LegWorkActivity;
import cn.com.pelrovio.projectk.act.notice.NoticeDetialAct;
import cn.com.pelrovio.projectk.act.notice.SalarysheetDetialAct;
import cn.com.pelrovio.projectk.act.schedule.ScheduleActivity;
import cn.com.pelrovio.projectk.domain.MessageConfig;
import cn.com.pelrovio.projectk.domain.Noticeslist_bean;
import cn.com.pelrovio.projectk.domain.PmNotification;
import cn.com.pelrovio.projectk.domain.PushNotification;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.koushikdutta.async.http.socketio.StringCallback;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServiceRemote extends Service {

	private static final String TAG = "PushServiceRemote";
	private static final boolean DEBUG = true;
	/**
	 * One binder instance, returned from every onBind call.
	 */
	private IBinder pushBinder = new PushBinder();
	/**
	 * Stays null until a bind supplies the "message_config" extra, and connect does nothing while
	 * it is null; a later bind without the extra keeps the earlier config.
	 */
	private MessageConfig messageConfig;
	/**
	 * Assigned only inside the successful connect callback, which runs asynchronously, so it can
	 * still be null right after connect() returns; send and addChannel check for that.
	 */
	private SocketIOClient mClient;
	/**
	 * Maps an event name to the listener registered for it, so the same instance can be passed to
	 * removeListener later; a second put for the same name replaces the stored listener.
	 */
	private HashMap<String, EventCallback> mPushCallBackMap = new HashMap<String, EventCallback>();

	@Override
	public void onCreate() {
		super.onCreate();
		debug("PushService onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		debug("PushService onBind");

		// getExtras returns null when the binding intent carries no extras, hence the check.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			messageConfig = bundle.getParcelable("message_config");
		}

		// With push turned off, the binder is still returned, so a client can call connect through
		// it later.
		boolean isOn = UserPreferenceUtil.getInstance().getPushSetting(this);
		if (isOn) {
			connect();
		}

		return pushBinder;
	}

	void connect() {
		// This guard sees only a client that already exists; while a connection attempt is
		// pending, mClient is still null.
		if (mClient == null || !mClient.isConnected()) {
			if (messageConfig != null) {
				// The URL is host and port joined by a colon, e.g. host "h" and port 3000 give
				// "h:3000".
				SocketIORequest request = new SocketIORequest(messageConfig.getHost() + ":" + messageConfig.getPort());
				// The login token is sent as a header on the handshake request.
				request.setHeader("token", Login_util.getInstance().getToken(PushServiceRemote.this));
				SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, new ConnectCallback() {

					@Override
					public void onConnectCompleted(Exception ex, SocketIOClient client) {
						// A failed attempt is only logged and mClient is left unchanged; nothing
						// here retries.
						if (ex != null) {
							ex.printStackTrace();
							debug("ex = " + ex.getMessage());
						} else {
							debug("onConnectCompleted callback isConnected = " + client.isConnected());
							// The client is stored before the listeners are added, so the binder
							// methods can reach it from here on.
							mClient = client;
							// Bare string and JSON frames are only logged; real payloads arrive as
							// named events through the listeners below.
							client.setStringCallback(new StringCallback() {

								@Override
								public void onString(String string, Acknowledge acknowledge) {
									Log.i("zj", "onstring = " + string);
								}
							});

							client.setJSONCallback(new JSONCallback() {

								@Override
								public void onJSON(JSONObject json, Acknowledge acknowledge) {
									Log.i("zj", "json = " + json.toString());
								}
							});
							// A null or empty channel name skips registration, so no map entry is
							// made for it.
							if (null != messageConfig.getMessage_channel() && !"".equals(messageConfig.getMessage_channel())) {
								MessagePushCallBack messagePushCallBack = new MessagePushCallBack();
								client.addListener(messageConfig.getMessage_channel(), messagePushCallBack);
								mPushCallBackMap.put(messageConfig.getMessage_channel(), messagePushCallBack);
							}
							if (messageConfig.getPm_channel() != null && !"".equals(messageConfig.getPm_channel())) {
								PmPushCallBack pmPushCallBack = new PmPushCallBack();
								client.addListener(messageConfig.getPm_channel(), pmPushCallBack);
								mPushCallBackMap.put(messageConfig.getPm_channel(), pmPushCallBack);
							}
						}
					}
				});
			}
		}
	}

	@SuppressLint("NewApi")
	private void popupMessage(PushNotification notification, String contentText, Intent intent) {

		// The PendingIntent request code is the notification key's hashCode, so different keys get
		// separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when the same key
		// repeats.
		Notification n = new Notification.Builder(this)
				.setTicker("你有一条新消息")
				.setContentTitle("你有一条新消息")
				.setContentText(contentText)
				.setSmallIcon(R.drawable.androidicon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, notification.getKey().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setVibrate(new long[] { 300l, 500l }).setLights(Color.GREEN, 300, 1000).getNotification();
		// This overwrites the defaults set on the builder, leaving only the default sound; the
		// explicit vibrate pattern and light settings stay.
		n.defaults = Notification.DEFAULT_SOUND;
		NotificationUtil.notify(PushServiceRemote.this, n);

		// The broadcast is limited to this package and carries the notification, including any app
		// id rewritten by the caller.
		Intent pushIntent = new Intent("cn.com.pelrovio.projectk.service.PushReceiver");
		pushIntent.setPackage(getPackageName());
		pushIntent.putExtra("notification", notification);
		PushServiceRemote.this.sendBroadcast(pushIntent);
	}

	@Override
	public void onDestroy() {
		debug("PushServiceRemote onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		debug("PushServiceRemote onUnbind");

		// Listeners are removed here only when the client is still connected, and the map keeps
		// its entries either way.
		if (mClient != null) {

			if (mClient.isConnected()) {
				mClient.disconnect();
				Iterator<String> i = mPushCallBackMap.keySet().iterator();
				while (i.hasNext()) {
					String eventName = i.next();
					mClient.removeListener(eventName, mPushCallBackMap.get(eventName));
					debug("removeListener pushCallBack " + eventName);
				}
			}
		}
		// The base Service returns false, so onRebind is not called on later binds.
		return super.onUnbind(intent);
	}

	/**
	 * Handles message-channel events: it parses the first argument, chooses the text and target
	 * activity from app id and sub id, and drops any combination it does not recognise.
	 */
	class MessagePushCallBack implements EventCallback {

		@SuppressLint("NewApi")
		@Override
		public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
			PushNotification notification = null;
			try {
				// JSONArray.get throws JSONException when the array is empty; the catch below
				// drops such an event.
				String json = arguments.get(0).toString();
				debug("-----------MessagePushCallBack json = " + json);

				notification = PushNotification.json2Obj(json);

				// json2Obj can yield null, and then the event is ignored.
				if (notification != null) {
					int appId = notification.getApp_id();
					int subId = notification.getSub_id();

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					String contentText = null;
					// Each branch that breaks has set both contentText and the target class; every
					// other path returns before popupMessage.
					switch (appId) {
					case 0:
						PushNotification.Message message = notification.getMessage();
						String sendMemberName = null;
						switch (subId) {
						// 公告
						case 15:
							// An announcement without a title is dropped; otherwise the app id is
							// rewritten to 1000 before it is broadcast.
							if (message.getTitle() != null) {
								
								notification.setApp_id(1000);
								sendMemberName = message.getSend_member_name();
								contentText = sendMemberName + "发布了公告";
								Noticeslist_bean noticesBean = new Noticeslist_bean();
								noticesBean.setAnnounce_id(String.valueOf(message.getAnnounce_id()));
								noticesBean.setCreate_date(message.getAdd_date());
								noticesBean.setTitle(message.getTitle());
								intent.putExtra("NoticeBean", noticesBean);
								intent.putExtra("sendMemberName", sendMemberName);
								intent.setClass(PushServiceRemote.this, NoticeDetialAct.class);

							} else {
								return;
							}
							break;
						// 转到联系人界面
						case 16:
							// A group-join notice needs a member name; the group name is
							// concatenated as is.
							if (message != null && message.getMember_name() != null) {
								contentText = message.getMember_name() + "将你加入了群组" + message.getGroup_name();
								intent.setClass(PushServiceRemote.this, ContactsAct.class);
							} else {
								return;
							}
							break;
						// 转到日程界面
						case 26:
							// Schedule events are rebroadcast with app id 998 instead of 0.
							notification.setApp_id(998);
							// Types 1 to 9 each give a text, and any other type drops the event.
							switch (message.getType()) {
							// 日程共享
							case 1:
								contentText = message.getMember_name() + "给你分享了一个日程";
								break;
							// 取消日程共享
							case 2:
								contentText = message.getMember_name() + "取消了給你分享的日程";
								break;
							// 修改共享日程
							case 3:
								contentText = message.getMember_name() + "修改了給你分享的日程";
								break;
							// 删除共享日程
							case 4:
								contentText = message.getMember_name() + "刪除了給你分享的日程";
								break;
							// 日程全部共享
							case 5:
								contentText = message.getMember_name() + "給你共享了全部日程";
								break;
							// 取消所有日程
							case 6:
								contentText = message.getMember_name() + "取消给你共享自己全部日程";
								break;
							// 修改你的日程
							case 7:
								contentText = message.getMember_name() + "修改了你的日程";
								break;
							// 删除你的日程
							case 8:
								contentText = message.getMember_name() + "删除了你的日程";
								break;
							// 添加你的日程
							case 9:
								contentText = message.getMember_name() + "添加了你的日程";
								break;
							default:
								return;
							}
							intent.setClass(PushServiceRemote.this, ScheduleActivity.class);
							break;

						default:
							return;
						}
						break;
					// 考勤通知
					case 23:// 新版考勤：请假75、加班76、补卡77、外勤79、待审批80
					// App ids 23 and 3 share this handling; the target activity is chosen from
					// appId further down.
					case 3:
						message = notification.getMessage();
						if (message != null && message.getLeave_member_name() != null) {
							// Sub ids 10, 11, 75, 76, 79 and 12, 77 build the same texts from the
							// type; 12 and 77 also add FLAG_ACTIVITY_SINGLE_TOP.
							switch (subId) {
							case 10:
							case 11:
							case 75:
							case 76:
							case 79:
								// 审核状态
								switch (message.getType()) {
								// 审核通过
								case 1:
									contentText = "您的" + message.getLeave_name() + "申请已被" + message.getLeave_member_name() + "最终审核通过";
									break;
								// 审核拒绝
								case 2:
									contentText = "您的" + message.getLeave_name() + "申请已被" + message.getLeave_member_name() + "拒绝";
									break;
								// 审核中
								case 3:
									contentText = "您的" + message.getLeave_name() + "申请正在被" + message.getLeave_member_name() + "审核中";
									break;
								// 审核通过
								case 4:
									contentText = "您的" + message.getLeave_name() + "申请已被" + message.getLeave_member_name() + "审核通过";
									break;
								// 审核信息
								case 5:
									contentText = "您有一条考勤待审批消息";
									break;
								default:
									return;
								}
								break;
							case 12:
							case 77:
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								switch (message.getType()) {
								// 审核通过
								case 1:
									contentText = "您的" + message.getLeave_name() + "申请已被" + message.getLeave_member_name() + "最终审核通过";
									break;
								// 审核拒绝
								case 2:
									contentText = "您的" + message.getLeave_name() + "申请已被" + message.getLeave_member_name() + "拒绝";
									break;
								// 审核中
								case 3:
									contentText = "您的" + message.getLeave_name() + "申请正在被" + message.getLeave_member_name() + "审核中";
									break;
								// 审核通过
								case 4:
									contentText = "您的" + message.getLeave_name() + "申请已被" + message.getLeave_member_name() + "审核通过";
									break;
								// 审核信息
								case 5:
									contentText = "您有一条考勤待审批消息";
									break;
								default:
									return;
								}
								break;
							// Sub ids 14 and 80 ignore the type and name the applicant and the
							// leave kind.
							case 14:
							case 80:
								contentText = message.getLeave_member_name() + "申请了" + message.getLeave_name();
								break;
							default:
								return;
							}
							// E.g. appId 23 opens the kaoqin ClockingAct and appId 3 opens the
							// clocking ClockingAct.
							intent.setClass(PushServiceRemote.this, appId == 23 ? cn.com.pelrovio.projectk.act.kaoqin.ClockingAct.class : ClockingAct.class);
							intent.putExtra("subId", notification.getSub_id());
							// The date extra is added only when the message has one, so the
							// activity must handle its absence.
							if (notification.getMessage().getChecking_unusual_apply_date() != null) {
								intent.putExtra("date", notification.getMessage().getChecking_unusual_apply_date());
							}
						} else {
							return;
						}
						break;
					case 9:

						message = notification.getMessage();
						// A salary sheet needs all four fields, including a non-zero wage id,
						// which is passed as a string, e.g. 42 becomes "42".
						if (message != null && message.getMember_name() != null && message.getWage_id() != 0 && message.getContent() != null) {
							contentText = message.getMember_name() + "向你发送了" + message.getContent();
							intent.setClass(PushServiceRemote.this, SalarysheetDetialAct.class);
							intent.putExtra("wage_id", String.valueOf(message.getWage_id()));
						} else {
							return;
						}
						break;
					case 18:
						message = notification.getMessage();
						// For field work, the action extra repeats the sub id, 45 or 46.
						if (message != null) {
							switch (subId) {
							// 发布了外勤消息
							case 45:
								intent.setClass(PushServiceRemote.this, LegWorkActivity.class);
								contentText = message.getMember_name() + "给你发了外勤消息";
								intent.putExtra("action", 45);
								break;
							// 派发了工单
							case 46:
								intent.setClass(PushServiceRemote.this, LegWorkActivity.class);
								contentText = message.getMember_name() + "给你派发了工单";
								intent.putExtra("action", 46);
								break;

							default:
								return;
							}
						} else {
							return;
						}
						break;

					default:
						return;
					}
					// Reached only after a branch set both the text and the activity class.
					popupMessage(notification, contentText, intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles PM-channel events by parsing them and rebroadcasting inside the package, without
	 * posting a notification.
	 */
	class PmPushCallBack implements EventCallback {

		@Override
		public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
			PmNotification notification = null;
			try {
				String json = arguments.get(0).toString();
				debug("--------------PmPushCallBack json = " + json);
				if (json != null) {
					notification = PmNotification.json2Obj(json);
					debug("---------pm image = " + notification.getFile_list());
					// Receivers of the PmPushReceiver action get the parsed object under
					// "pm_notification".
					if (notification != null) {
						Intent intent = new Intent("cn.com.pelrovio.projectk.service.PmPushReceiver");
						intent.setPackage(getPackageName());
						intent.putExtra("pm_notification", notification);
						PushServiceRemote.this.sendBroadcast(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logging depends on the DEBUG constant, and null messages are skipped.
	 */
	void debug(String msg) {
		if (DEBUG) {
			if (msg != null) {
				Log.i(TAG, msg);
			}
		}
	}

	/**
	 * Binder interface for clients; its methods act on the same client and listener map as the
	 * service.
	 */
	class PushBinder extends IRemotePushService.Stub {

		@Override
		public void send(String msg, String channel) throws RemoteException {
			// The payload is a one-element array [{"channel": channel, "message": msg}] emitted as
			// the "im" event.
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("channel", channel);
				jsonObject.put("message", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);

			// Before the first successful connect the message is dropped; emit is still called
			// when a client exists but has disconnected.
			if (mClient != null) {
				mClient.emit("im", jsonArray);
			}
		}

		@Override
		public void addChannel(String channel) throws RemoteException {
			// Channels are added only on a live connection and are not queued otherwise; they use
			// MessagePushCallBack, so their events are parsed as push notifications, not PM
			// messages.
			if (mClient != null && mClient.isConnected()) {
				PushServiceRemote.this.debug("addChannel mClient != null");
				MessagePushCallBack pushCallBack = new MessagePushCallBack();
				mClient.addListener(channel, pushCallBack);
				mPushCallBackMap.put(channel, pushCallBack);
			} else {
				PushServiceRemote.this.debug("addChannel mClient == null");
			}
		}

		@Override
		public void connect() throws RemoteException {
			debug("connect");
			// Delegates to the service's connect, with the same config and guard.
			PushServiceRemote.this.connect();
		}

		@Override
		public void disconnect() throws RemoteException {
			debug("disconnect");
			// listeners are only registered once a client exists
			if (mClient == null) {
				return;
			}
			// Unlike onUnbind, listeners are removed even when the client is already disconnected.
			if (mClient.isConnected()) {
				mClient.disconnect();
			}
			// The map is not cleared, so its names remain after removal.
			Iterator<String> i = mPushCallBackMap.keySet().iterator();
			while (i.hasNext()) {
				String eventName = i.next();
				mClient.removeListener(eventName, mPushCallBackMap.get(eventName));
				debug("removeListener pushCallBack " + eventName);
			}

		}
	}
}
