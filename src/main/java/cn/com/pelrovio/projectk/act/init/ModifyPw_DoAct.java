/*
 * Second step of password recovery. It takes the new password twice, checks that it is non-empty
 * and that both entries match, then posts it with the member id and pass value from
 * ModifyPw_AuthAct's extras. On code 0 it confirms and returns to Login.
 */
package cn.com.pelrovio.projectk.act.init;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPw_DoAct extends BaseActivity {

	AQuery mAq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.init_register_modifypw);
		super.onCreate(savedInstanceState);
		setTitle("修改密码");
		mAq = new AQuery(getActivity());
	}

	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.register_bt_next:
			String pw = mAq.id(R.id.register_password).getText().toString();
			String rePw = mAq.id(R.id.register_repassword).getText().toString();
			// An empty password is rejected before the match check.
			if (pw.equals("")) {
				Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!pw.equals(rePw)) {
				Toast.makeText(getActivity(), "两次密码不一致，请检查", Toast.LENGTH_SHORT).show();
				break;
			}
			reSetPW(rePw);

			break;

		default:
			break;
		}
	}

	public void reSetPW(final String pw) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("source", "3");
		// "membersIds" and "pass" are the extras set by ModifyPw_AuthAct; the member id is sent
		// under member_ids.
		params.put("member_ids", getIntent().getStringExtra("membersIds"));
		params.put("pass", getIntent().getStringExtra("pass"));
		params.put("password", pw);
		// The same value is sent as both password and confirmation, since the two fields were
		// already found equal.
		params.put("confirm_password", pw);

		showProgreessDialog(null);
		mAq.ajax("https://www.checkin-service.example/api/findpassword/reset_do", params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				dismissProgressDialog();
				if (object == null) {
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}

				String s = object.replace("\uFEFF", "");
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(s);
					// Code 10007 passes this error check, but only code 0 acts below, so a 10007
					// reply shows nothing.
					if (jsonObject.getInt("code") != 0 && jsonObject.getInt("code") != 10007)
						ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
					else {
						if (jsonObject.getInt("code") == 0) {
							Toast.makeText(getActivity(), "密码修改成功", Toast.LENGTH_SHORT).show();
							// CLEAR_TOP brings back an existing Login in the task and removes the
							// activities above it.
							startActivity(new Intent(getActivity(), Login.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish_all();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

}
