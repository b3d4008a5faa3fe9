/*
 * DialogFragment that shows mMessage with a confirm button calling the PositiveCallBack and a
 * cancel button with no listener, which only closes the dialog.
 */
package cn.com.pelrovio.projectk.pubv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 显示一句提示，"确定"时回调，"取消"时关闭
 */
public class ConfirmAndCancelDialog extends DialogFragment {
	private String mMessage;
	private PositiveCallBack mCallBack;

	public ConfirmAndCancelDialog(String message, PositiveCallBack callBack) {
		mMessage = message;
		mCallBack = callBack;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(mMessage).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mCallBack must be non-null here; AlertDialog dismisses itself after a button
				// click, so the callback need not.
				mCallBack.positiveOnClick();
			}
		}).setNegativeButton("取消", null).create();
	}

	public interface PositiveCallBack {
		void positiveOnClick();
	}
}
