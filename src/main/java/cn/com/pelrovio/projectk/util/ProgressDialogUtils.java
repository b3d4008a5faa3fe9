/*
 * Forwards to ProgressBar_util's static calls, with the arguments of showProgress in the other
 * order; hideProgress passes nothing, so ProgressBar_util alone decides which dialog closes.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;

import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

/** The one shared progress dialog, under the name the contacts screens call it by. */
public class ProgressDialogUtils {

	public static void showProgress(String message, Context context) {
		ProgressBar_util.startProgressDialog(context, message);
	}

	public static void hideProgress() {
		ProgressBar_util.stopProgressDialog();
	}
}
