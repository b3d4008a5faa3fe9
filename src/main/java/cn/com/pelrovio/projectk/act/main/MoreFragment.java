/*
 * Builds the "More" tab: initWidget fills in the version label and the push-switch icon, and
 * routes four rows to onClick. The score-list row opens PersonScoreList. The push row flips the
 * stored push preference and connects or disconnects the application's push service. The version
 * row starts a version check unless a download is already running. The logout row opens a dialog
 * that either signs out and returns to Login, or just finishes the activity.
 */
package cn.com.pelrovio.projectk.act.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.act.person.PersonScoreList;
import cn.com.pelrovio.projectk.act.schedule.DbHelper;
import cn.com.pelrovio.projectk.service.S_VersionUpdate;
import cn.com.pelrovio.projectk.util.DbUtil;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.example.androidwidgetlibrary.dialog.M_Dialog;
import com.lidroid.xutils.exception.DbException;

/***
 * 主界面： 更多Fragment, 包含退出程序,工作积分,推送开关,版本检查等功能项
 * 
 */
public class MoreFragment extends Fragment implements View.OnClickListener{

	private View mainView;
	private UserPreferenceUtil mUserPreferenceUtil;
	private ImageView mPushSwitch;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.main_more, null);

		return mainView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has set mainView, so every findViewById in initWidget has a view
		// to search.
		initWidget();
	}
	
	private void initWidget() {
		((TextView)mainView.findViewById(R.id.main_set_versionname)).setText("V "+VersionCheack.getInstance().getCurrentVersionName(getActivity()));
		mPushSwitch = ((ImageView)mainView.findViewById(R.id.setting_push_switch));
		mUserPreferenceUtil = UserPreferenceUtil.getInstance();
		// The icon reflects the stored preference: botton_kai when push is on, botton_guan when it
		// is off.
		mPushSwitch.setBackgroundResource(mUserPreferenceUtil.getPushSetting(getActivity()) ? R.drawable.botton_kai : R.drawable.botton_guan);
		mainView.findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
		((TextView)mainView.findViewById(R.id.title_text)).setText("更多");
		mainView.findViewById(R.id.main_set_version).setOnClickListener(this);
		mainView.findViewById(R.id.login_out).setOnClickListener(this);
		mainView.findViewById(R.id.main_set_scorelist).setOnClickListener(this);
		mainView.findViewById(R.id.main_set_push_switch).setOnClickListener(this);
	}
	
	/**
	 * The two buttons lead to different outcomes: setOK signs out and switches account, while
	 * setCancel only closes the activity and keeps the login in place.
	 */
	private void showExitDialog(){
		M_Dialog mDialog = new M_Dialog(getActivity());
		mDialog.setTitle("提示");
		mDialog.setMessage("退出应用将无法收到及时消息...");
		mDialog.setOK("切换账号", new M_Dialog.M_DialogClick() {
			@Override
			public void click(Dialog dialog, View v) {
				dialog.dismiss();
				// A DbException from either table delete is only printed, so sign-out still goes
				// on with the remaining steps.
				try {
					//登出时清除联系人及日程相关表
					DbUtil.deletePersonsTable(getActivity());
					DbHelper.deleteAllEvent(((BaseApplication)getActivity().getApplication()).mSchedulUtils);
				} catch (DbException e) {
					e.printStackTrace();
				}
				//清除所有通知
				NotificationUtil.getInstance(getActivity()).clearAllNotifications();
				Login_util.getInstance().loginOut(getActivity());
				// Login is started before the hosting activity finishes, so the login screen takes
				// over when this one closes.
				Intent i = new Intent(getActivity(), Login.class);
				startActivity(i);
				Cakecontrol.clearMembersData(getActivity());
				getActivity().sendBroadcast(new Intent("android.intent.action.stopself"));
				getActivity().finish();
			}
		});
		mDialog.setCancel("退出应用", new M_Dialog.M_DialogClick() {
			@Override
			public void click(Dialog dialog, View v) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_set_scorelist:
			Intent i = new Intent(getActivity(), PersonScoreList.class);
			startActivity(i);
			break;
		case R.id.main_set_push_switch:
			// The new value is the inverse of the stored one. The icon below reads the preference
			// back after the write instead of using isPush, so it shows what was actually stored.
			boolean isPush = !mUserPreferenceUtil.getPushSetting(getActivity());
			mUserPreferenceUtil.writePushSetting(getActivity(), isPush);
			mPushSwitch.setBackgroundResource(mUserPreferenceUtil.getPushSetting(getActivity()) ? R.drawable.botton_kai : R.drawable.botton_guan);
			
			//连接与断开推送通道
			BaseApplication baseApplication = (BaseApplication)getActivity().getApplication();
			try {
				// When getmPushService returns null, only the preference changes. A
				// RemoteException from the service is printed and otherwise ignored.
				if(isPush) {
					if(baseApplication.getmPushService() != null)
						baseApplication.getmPushService().connect();
				} else {
					if(baseApplication.getmPushService() != null)
						baseApplication.getmPushService().disconnect();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			break;
		case R.id.main_set_version://检查新版本
			// While S_VersionUpdate.isDloading is set, no new check starts and only the
			// main_set_downnew toast is shown.
			if(S_VersionUpdate.isDloading)
				Toast.makeText(getActivity(), R.string.main_set_downnew, Toast.LENGTH_LONG).show();
			else{
				Toast.makeText(getActivity(), R.string.main_set_cheackversion, Toast.LENGTH_LONG).show();
				VersionCheack.getInstance().cheackVersion(getActivity(),1);	
			}
			break;
		case R.id.login_out:
			showExitDialog();
		break;
		default:
			break;
		}
	}

}
