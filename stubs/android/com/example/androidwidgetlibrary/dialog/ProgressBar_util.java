// Stand-in for the maker's widget library ProgressBar_util: one shared modal progress dialog.
package com.example.androidwidgetlibrary.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressBar_util {
	private static ProgressDialog sDialog;

	public static void startProgressDialog(Context context) {
		startProgressDialog(context, "加载中...");
	}

	public static void startProgressDialog(Context context, String msg) {
		startProgressDialog(context, msg, false);
	}

	public static void startProgressDialog(Context context, String msg, boolean cancelable) {
		stopProgressDialog();
		sDialog = new ProgressDialog(context);
		sDialog.setMessage(msg);
		sDialog.setCancelable(cancelable);
		sDialog.setCanceledOnTouchOutside(false);
		sDialog.show();
	}

	public static void stopProgressDialog() {
		if (sDialog != null && sDialog.isShowing()) {
			try {
				sDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window of a finished screen is already gone
			}
		}
		sDialog = null;
	}
}
