/*
 * Asks for a rejection reason for one application and, on confirm, posts the rejection with the
 * application's action_id and the token. When the reply succeeds it reports success and calls the
 * callback so the owner can reload its list. The callback may be null or may be replaced after
 * construction.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.ClockingApply;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

import java.util.HashMap;


/**
 * Asks for the reason and rejects the application (audit status 3; 1 agrees, 2 passes it on).
 */
public class ApprovalDialog {
	private Context mContext;
	private ClockingApply mApply;
	private ConfirmCallBack mConfirmCallBack;

	public ApprovalDialog(Context context, ClockingApply apply, ConfirmCallBack callBack) {
		mContext = context;
		mApply = apply;
		mConfirmCallBack = callBack;
	}

	public void setConfirmCallBack(ConfirmCallBack callBack) {
		mConfirmCallBack = callBack;
	}

	public void show() {
		final EditText edit = new EditText(mContext);
		edit.setHint("请输入拒绝理由");
		new AlertDialog.Builder(mContext).setTitle("拒绝" + mApply.getMember_name() + "的申请").setView(edit)
				.setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Text made only of spaces counts as empty. The dialog still closes on the
						// button, so the user must open it again to retry.
						String reason = edit.getText().toString().trim();
						if (reason.equals("")) {
							Toast.makeText(mContext, "请输入拒绝理由", Toast.LENGTH_LONG).show();
						} else {
							submit(reason);
						}
					}
				}).show();
	}

	private void submit(String reason) {
		// The progress dialog opens before the request and is stopped on every reply, whatever the
		// result.
		ProgressBar_util.startProgressDialog(mContext);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(mContext));
		params.put("action_id", mApply.getAction_id());
		params.put("status", 3);
		params.put("action_content", reason);
		params.put("source", "3");
		new AQuery(mContext).ajax("https://www.attendance-api.example/api/attendence/leave/audit_do", params, String.class,
				new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				ProgressBar_util.stopProgressDialog();
				// parse already shows a busy or server message on failure, so only the success
				// path needs handling here.
				if (ExtraWorkApply.parse(mContext, object, status) != null) {
					Toast.makeText(mContext, "操作成功", Toast.LENGTH_LONG).show();
					if (mConfirmCallBack != null) {
						mConfirmCallBack.refresh();
					}
				}
			}
		});
	}

	public interface ConfirmCallBack {
		void refresh();
	}
}
