/*
 * The app's main screen: four tab fragments switched by a RadioGroup, plus start-up server
 * requests that fill global user data. When the server returns a message configuration, it also
 * registers two push broadcast receivers and binds the remote push service. onCreate runs
 * initVariable, initView and requestServer in that order, because view setup needs the fragment
 * list and manager and the requests need the AQuery instance. User info is shown first from the
 * cached copy, then refreshed from the server. Fragments are tagged with their index as a string,
 * which selectItem uses to find, hide and lazily add them.
 */
package cn.com.pelrovio.projectk.act.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.act.person.PersonMessageAct;
import cn.com.pelrovio.projectk.act.person.PersonMessageList;
import cn.com.pelrovio.projectk.domain.Member_id_info;
import cn.com.pelrovio.projectk.domain.MessageConfig;
import cn.com.pelrovio.projectk.domain.PmNotification;
import cn.com.pelrovio.projectk.domain.PushNotification;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.pubv.dialog.UploadContactDialog;
import cn.com.pelrovio.projectk.service.ActivityManager;
import cn.com.pelrovio.projectk.service.IRemotePushService;
import cn.com.pelrovio.projectk.service.PmPushReceiver;
import cn.com.pelrovio.projectk.service.PushReceiver;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;
import cn.com.pelrovio.projectk.util.TrackUtils;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.M_Dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Created only on loadMessageConfig's success path, so it stays null when no config arrives;
	 * onDestroy checks for that.
	 */
	private PushReceiver mReceiver;
	private PmPushReceiver mPmReceiver;
	private RadioGroup mRadioGroup;
	protected String[] mTabTags;
	private int[] tabIcons = { R.drawable.tab_homepage_selector,
			R.drawable.tab_recommend_selector,
			R.drawable.tab_schedule_selector, R.drawable.tab_more_selector };
	private String[] mTabNames;
	/**
	 * Order matters: position i is added under tag String.valueOf(i), and index 0 is cast to
	 * HomePageFragment.
	 */
	public ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	private AQuery mAq;
	/**
	 * True when cached user info exists or the fresh insert reports it; the server callback only
	 * initializes the home fragment when this is false.
	 */
	private boolean hasUserInfoCake = false;

	/**
	 * Maps each radio button to a fragment index: rb_schedule opens index 1 (ScheduleFragment) and
	 * rb_recommend index 2 (CheckInFragment), following the add order in initVariable.
	 */
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_home:
				selectItem(0);
				break;
			case R.id.rb_schedule:
				selectItem(1);
				break;
			case R.id.rb_recommend:
				selectItem(2);
				break;
			case R.id.rb_more:
				selectItem(3);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		ActivityManager.getInstant().saveActivity(MainActivity.this);

		super.onCreate(arg0);

		setContentView(R.layout.main_layout_2);

		initVariable();
		initView();
		requestServer();
	}

	/**
	 * The requests are asynchronous, so their callbacks can finish in any order.
	 */
	private void requestServer() {
		setUserInfo2GlobalVal();

		// 检查版本更新
		VersionCheack.getInstance().cheackVersion(this, 0);
		loadMessageConfig();
		getCalendarAuthMember();

	}

	private void checkUploadContact() {
		if (Cakecontrol.getContactCount(this) == -1) {
			UploadContactDialog dialog = new UploadContactDialog();
			dialog.show(getSupportFragmentManager(), "contact");
		}
	}

	private void setUserInfo2GlobalVal() {
		// The cached JSON fills the screen at once; a null value means there is no cache, so the
		// progress bar stays up until the server replies.
		String jsonStr = UserPreferenceUtil.getInstance().getUserInfo(this);
		if (jsonStr != null) {
			hasUserInfoCake = true;
			try {
				JSONObject jsonobj = new JSONObject(jsonStr);
				GlobalVar.UserInfo.insertData(jsonobj);
				// IS_OUTWROK equal to 1 triggers the tracking settings check from the server, here
				// and again after a fresh load.
				if (GlobalVar.UserInfo.IS_OUTWROK == 1) {
					TrackUtils.checkSettingFromServer(this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAq.id(R.id.main_progress).visibility(View.GONE);
		}
		// The server request always runs, cache or not, so the stored user info is replaced with
		// the latest data.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("version", "21");
		mAq.ajax("https://www.attendance.example/api/member/getUserInfo", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
							com.androidquery.callback.AjaxStatus status) {

						if (object_str != null) {
							// Strips any byte order mark, which would otherwise make the JSON
							// parser fail.
							object_str = object_str.replace("\ufeff", "");
							Log.i("GET_USERINFO", object_str.toString());
							try {
								JSONObject object = new JSONObject(object_str);
								// A non-zero code is passed as text to ShowServiceMessage, and
								// nothing is stored.
								if (object.getInt("code") != 0) {
									ShowServiceMessage.Show(MainActivity.this,
											object.getString("code"));
								} else {
									JSONObject jsonobj = object
											.getJSONObject("data");
									// The insert result replaces the flag; only when it is false
									// are the home fragment initialized and the progress bar
									// hidden here.
									hasUserInfoCake = GlobalVar.UserInfo
											.insertData(jsonobj);
									// The raw data string is saved so the next launch can take the
									// cached path.
									UserPreferenceUtil.getInstance()
											.setUserInfo(MainActivity.this,
													object.getString("data"));

									if (!hasUserInfoCake) {
										HomePageFragment fragment = (HomePageFragment) mFragments
												.get(0);
										fragment.initData();
										mAq.id(R.id.main_progress)
												.visibility(View.GONE);

										if (GlobalVar.UserInfo.IS_OUTWROK == 1) {
											TrackUtils
													.checkSettingFromServer(MainActivity.this);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
				});

	}

	private void initVariable() {
		mAq = new AQuery(this);
		mFragmentManager = getSupportFragmentManager();
		// The add order fixes each fragment's index and tag; the radio mapping and the cast of
		// index 0 depend on it.
		mFragments.add(new HomePageFragment());// tab_homepage
		mFragments.add(new ScheduleFragment());// tab_schedule
		mFragments.add(new CheckInFragment());// tab_recommend
		mFragments.add(new MoreFragment());// tab_more
	}

	private void initView() {
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mTabNames = getResources().getStringArray(R.array.main_tab_name);
		mTabTags = getResources().getStringArray(R.array.main_tab_tag);
		mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// Only the home fragment is added at start, tagged "0"; the others are added the first
		// time their tab is picked.
		mFragmentManager.beginTransaction()
				.add(R.id.content_frame, mFragments.get(0), "0").commit();
	}

	/**
	 * Example: choosing 2 hides the fragments tagged 0, 1 and 3 if they exist, then shows tag 2,
	 * or adds mFragments.get(2) under tag "2" when it was never added. A new transaction is begun
	 * on each call because a committed one cannot be reused.
	 */
	private void selectItem(int position) {
		mTransaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.size(); i++) {
			if (i != position) {
				Fragment hiddenFragment = mFragmentManager
						.findFragmentByTag(String.valueOf(i));
				if (hiddenFragment != null) {
					mTransaction.hide(hiddenFragment);
				}
			}
		}
		Fragment fragment = mFragmentManager
				.findFragmentByTag(String.valueOf(position));
		if (fragment == null) {
			mTransaction.add(R.id.content_frame, mFragments.get(position),
					String.valueOf(position)).commit();
		} else {
			mTransaction.show(fragment).commit();
		}
	}

	private void getCalendarAuthMember() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", Login_util.getInstance().getToken(MainActivity.this));
		mAq.ajax("https://www.attendance.example/api/calendar/calendar_auth_member_do", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String result,
							com.androidquery.callback.AjaxStatus status) {

						// Only an HTTP 200 reply is parsed; any other status leaves
						// GlobalVar.calendarAuthMembers as it was.
						if (status.getCode() == 200) {
							String s = result.replace("\ufeff", "");
							try {
								JSONObject jsonObject = new JSONObject(s);
								if (jsonObject.getInt("code") == 0) {
									ArrayList<Member_id_info> members = (ArrayList<Member_id_info>) Member_id_info
											.json2List(jsonObject
													.getString("data"));
									// A null or empty list keeps the previous global value rather
									// than clearing it.
									if (members != null
											&& members.size() != 0) {
										GlobalVar.calendarAuthMembers = members;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				});
	}

	/**
	 * Nothing push-related is set up unless this succeeds: the receivers and the service binding
	 * start only from a parsed, non-null config.
	 */
	void loadMessageConfig() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", Login_util.getInstance().getToken(this));
		mAq.ajax("https://www.attendance.example//api/socket/message_config", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						if (status.getCode() == 200) {
							if (object != null) {
								String s = object.replace("\ufeff", "");
								try {
									JSONObject jsonObject = new JSONObject(s);
									if (jsonObject.getString("data") != null
											&& !jsonObject.getString("data")
													.equals("")) {
										String dataString = jsonObject
												.getString("data");
										// An empty string or an empty JSON array "[]" counts as no
										// config.
										if (dataString != null
												&& !"".equals(dataString)
												&& !"[]".equals(dataString)) {
											MessageConfig messageConfig = MessageConfig
													.json2Obj(dataString);
											if (messageConfig != null) {
												// The config travels to the remote service as an
												// extra on the bind intent, and BIND_AUTO_CREATE
												// starts the service if it is not running.
												Intent intent = new Intent(
														"cn.com.pelrovio.projectk.service.PushServiceRemote");
												intent.putExtra("message_config",
														messageConfig);
												registerPushReiceiver();
												registerPmReiceiver();
												bindService(intent,
														mSerrviceConnection,
														Service.BIND_AUTO_CREATE);

											}
										}
									} else {
										// When data is empty, the code is shown as a server
										// message instead.
										if (jsonObject != null
												&& jsonObject
														.getString("code") != null) {
											ShowServiceMessage.Show(
													MainActivity.this,
													jsonObject.getString("code"));
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					}
				});
	}

	private void registerPushReiceiver() {
		// Incoming push notifications go to mReceiveCallBack, which stores them through
		// NotificationUtil.
		mReceiver = new PushReceiver(mReceiveCallBack);
		IntentFilter filter = new IntentFilter(
				"cn.com.pelrovio.projectk.service.PushReceiver");
		registerReceiver(mReceiver, filter);
	}

	private void registerPmReiceiver() {
		mPmReceiver = new PmPushReceiver();
		mPmReceiver.setReceiveCallBack(new PmPushReceiver.ReceiveCallBack() {
			@SuppressLint("NewApi")
			@Override
			public void onReceiveCallBack(PmNotification pmNotification) {
				// A system notification is posted only when PersonMessageAct is not found in
				// ActivityManager.
				if (pmNotification != null
						&& ActivityManager.getInstant().getActivity(
								PersonMessageAct.class) == null) {
					// 发通知
					Intent intent = new Intent(MainActivity.this,
							PersonMessageList.class);
					// Tapping opens PersonMessageList; CLEAR_TOP removes any activities above an
					// existing instance of it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
					// private-message notification.
					Notification notification = new Notification.Builder(
							MainActivity.this)
							.setTicker("你有一条新消息")
							.setContentTitle("新私信")
							.setContentText(
									pmNotification.getFrom_member_name()
											+ "给你发了一条私信")
							.setSmallIcon(R.drawable.androidicon)
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true)
							.setContentIntent(
									PendingIntent.getActivity(
											MainActivity.this, 0, intent,
											PendingIntent.FLAG_UPDATE_CURRENT))
							.getNotification();
					NotificationUtil.notify(MainActivity.this, notification);
					// Besides the visible alert, a PushNotification with app and sub id 999, the
					// sender and the send date is stored in NotificationUtil, the same store used
					// for ordinary pushes.
					PushNotification pmPushNotification = new PushNotification();
					pmPushNotification.setApp_id(999);
					pmPushNotification.setSub_id(999);
					pmPushNotification.getMessage().setSend_date(
							pmNotification.getSend_date());
					pmPushNotification.getMessage().setFrom_member_id(
							pmNotification.getFrom_member_id());
					NotificationUtil.getInstance(MainActivity.this)
							.addPushNotification(pmPushNotification);
				}

			}
		});
		IntentFilter filter = new IntentFilter(
				"cn.com.pelrovio.projectk.service.PmPushReceiver");
		registerReceiver(mPmReceiver, filter);
	}

	private PushReceiver.ReceiveCallBack mReceiveCallBack = new PushReceiver.ReceiveCallBack() {
		@Override
		public void onReceiverCallBackListener(PushNotification pushNotification) {
			NotificationUtil.getInstance(MainActivity.this)
					.addPushNotification(pushNotification);
		}
	};

	@Override
	protected void onDestroy() {
		// unbindService throws IllegalArgumentException when the service was never bound, as
		// happens when no message config arrived; the empty catch swallows it after the receivers
		// are unregistered.
		try {
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
			if (mPmReceiver != null) {
				unregisterReceiver(mPmReceiver);
			}
			unbindService(mSerrviceConnection);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	ServiceConnection mSerrviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("zj", "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The AIDL binder is wrapped with IRemotePushService.Stub.asInterface and kept on
			// BaseApplication for later use.
			Log.i("zj", "onServiceConnected ");
			BaseApplication baseApplication = (BaseApplication) getApplication();
			baseApplication.setmPushService(IRemotePushService.Stub
					.asInterface(service));

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns true without calling super, so the activity stays alive in the background;
		// the menu key shows the exit dialog and still passes the event on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				showExitDialog();
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Confirming finishes only this activity; cancelling just dismisses the dialog.
	 */
	private void showExitDialog() {
		M_Dialog mDialog = new M_Dialog(this);
		mDialog.setTitle("退出应用");
		mDialog.setMessage("您将无法收到及时消息,确定退出应用？");
		mDialog.setOK(R.string.determine, new M_Dialog.M_DialogClick() {
			@Override
			public void click(Dialog dialog, View v) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		mDialog.setCancel(R.string.cancel, new M_Dialog.M_DialogClick() {
			@Override
			public void click(Dialog dialog, View v) {
				dialog.dismiss();
			}
		});
		mDialog.show();
	}
}
