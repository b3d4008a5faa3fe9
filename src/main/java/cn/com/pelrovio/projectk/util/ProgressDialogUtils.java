package cn.com.pelrovio.projectk.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtils {
	private static ProgressDialog mDialog;

	public static void showProgress(String message, Context context) {
		hideProgress();
		mDialog = ProgressDialog.show(context, null, message, true, false);
	}

	public static void hideProgress() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
