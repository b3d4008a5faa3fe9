/*
 * First step of password recovery: the user enters a mobile number, requests a code and types it
 * in. A valid number sends the code request and starts a 120-second countdown shown on the code
 * button, and further taps are ignored until the count resets. Checking the code returns a pass
 * value and a company list. One entry opens ModifyPw_DoAct directly; several first show a dialog
 * to pick the member id. The pass and member id are passed to ModifyPw_DoAct as intent extras.
 */
package cn.com.pelrovio.projectk.act.init;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.pubv.dialog.ListItemDialog;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPw_AuthAct extends BaseActivity {

	EditText mEtPhoneNumb;
	EditText mEtAuthCode;

	ListItemDialog listDialog;

	String phoneNumb;
	/**
	 * Member ids in the same order as the company names in the dialog, read by the click listener.
	 */
	String[] membersIds;
	/**
	 * The pass value from the code check; it is forwarded unchanged to the next screen.
	 */
	String personelAuthCode;

	AQuery mAq;

	private Timer mTimer;

	/**
	 * 120 means idle. While waiting it counts down toward 0, and it is reset to 120 when the wait
	 * ends or fails.
	 */
	private int getCodeTime = 120;

	Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.init_register_auth);
		super.onCreate(savedInstanceState);
		mAq = new AQuery(getActivity());

		setTitle("修改密码");
		initWidget();

	}

	private void initWidget() {
		mEtPhoneNumb = (EditText) findViewById(R.id.register_phonenumb);
		mEtAuthCode = (EditText) findViewById(R.id.register_authcode);
	}

	public void onclick(View v) {
		String phoneNumb;
		switch (v.getId()) {
		case R.id.register_bt_authcode:
			// A tap during a running countdown does nothing.
			if (getCodeTime == 120) {
				phoneNumb = mEtPhoneNumb.getText().toString();
				if (Basic_Util.getInstance().isMobileNO(phoneNumb)) {
					// Only a validated number reaches the field, so startAuth checks against the
					// number the code was sent to; it is null if no code was requested.
					this.phoneNumb = phoneNumb;
					getAuthCode();
				} else {
					Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
			}

			break;

		case R.id.register_bt_next:
			String code = mEtAuthCode.getText().toString();
			// Codes shorter than four characters are rejected without a request.
			if (code.length() < 4) {
				Toast.makeText(getActivity(), "请输入正确的验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			startAuth(code);
			break;

		default:
			break;
		}
	}

	private void getAuthCode() {
		// The countdown starts before the request, so the button locks at once. The callback stops
		// it on a network failure or a non-zero code.
		startCountDown();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("source", "3");
		params.put("mobile", phoneNumb);

		mAq.ajax("https://www.checkin-service.example/api/findpassword/send_code_do", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String object, AjaxStatus status) {

				if (object == null) {
					stopCountDown();
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}

				// A leading BOM character is removed before parsing.
				String s = object.replace("\uFEFF", "");
				JSONObject jobjet;
				try {
					jobjet = new JSONObject(s);

					// Only an error stops the countdown; on success it keeps running until it
					// expires.
					if (jobjet.getInt("code") != 0) {
						stopCountDown();
						ShowServiceMessage.Show(getActivity(), jobjet.getString("code"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	private void startAuth(final String code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("source", "3");
		params.put("mobile", phoneNumb);
		params.put("code", code);

		showProgreessDialog(null);
		mAq.ajax("https://www.checkin-service.example/api/findpassword/check_mobile_do", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String object, AjaxStatus status) {
				dismissProgressDialog();
				if (object == null) {
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}
				Log.e("=====MODIFYPW_AUTH=======", "status " + status.getCode());
				String s = object.replace("\uFEFF", "");
				JSONObject jobjet;
				try {
					jobjet = new JSONObject(s);

					if (jobjet.getInt("code") == 0) {

						personelAuthCode = jobjet.getJSONObject("data").getString("pass");
						EnterModifyPw(jobjet.getJSONObject("data").getJSONArray("company_list"));
					} else
						ShowServiceMessage.Show(getActivity(), jobjet.getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void EnterModifyPw(JSONArray jarray) throws JSONException {
		// With one company no choice is needed. An empty list does nothing.
		if (jarray.length() == 1) {
			EnterModifyPw(jarray.getJSONObject(0).getString("member_id"));
		} else if (jarray.length() > 1) {
			membersIds = new String[jarray.length()];
			String[] complanys = new String[jarray.length()];
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject job = jarray.getJSONObject(i);
				membersIds[i] = job.getString("member_id");
				complanys[i] = job.getString("company_name");
			}

			listDialog = new ListItemDialog(getActivity());
			listDialog.setTitle("请选择对应公司修改密码");
			listDialog.setItems(complanys, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					EnterModifyPw(membersIds[position]);
					listDialog.dismiss();

				}
			});
			listDialog.show();
		}

	}

	private void EnterModifyPw(String memberIds) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ModifyPw_DoAct.class);
		// These extra keys must match what ModifyPw_DoAct reads.
		intent.putExtra("membersIds", memberIds);
		intent.putExtra("pass", personelAuthCode);

		startActivity(intent);

	}

	private void startCountDown() {
		mTimer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The first run is immediate, so the button shows 119 straight away and then one
				// less each second.
				getCodeTime--;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAq.id(R.id.register_bt_authcode).text(getCodeTime + "");
					}
				});
				// The tick that reaches 0 shows the retry text, cancels the timer and restores the
				// idle value.
				if (getCodeTime <= 0)
				{
					// 更新按钮文字需在UI线程中执行
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mAq.id(R.id.register_bt_authcode).text("重新获取");
						}
					});
					mTimer.cancel();
					getCodeTime = 120;
				}
			}

		};
		mTimer.schedule(mTimerTask, 0, 1000);

	}

	private void stopCountDown() {
		// mTimer is never null here, because this is only called from the send-code callback after
		// startCountDown.
		mTimer.cancel();
		getCodeTime = 120;
		mAq.id(R.id.register_bt_authcode).text("重新获取");
	}

}
