// Stand-in for the maker's widget library M_Dialog: a title, a message and up to two buttons, on the platform's AlertDialog.
package com.example.androidwidgetlibrary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class M_Dialog {
	private final AlertDialog.Builder mBuilder;

	public interface M_DialogClick {
		void click(Dialog dialog, View v);
	}

	public M_Dialog(Context context) {
		mBuilder = new AlertDialog.Builder(context);
	}

	public void setTitle(String title) {
		mBuilder.setTitle(title);
	}

	public void setMessage(String message) {
		mBuilder.setMessage(message);
	}

	public void setOK(int textRes, M_DialogClick click) {
		mBuilder.setPositiveButton(textRes, listener(click));
	}

	public void setOK(String text, M_DialogClick click) {
		mBuilder.setPositiveButton(text, listener(click));
	}

	public void setCancel(int textRes, M_DialogClick click) {
		mBuilder.setNegativeButton(textRes, listener(click));
	}

	public void setCancel(String text, M_DialogClick click) {
		mBuilder.setNegativeButton(text, listener(click));
	}

	private static DialogInterface.OnClickListener listener(final M_DialogClick click) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				click.click((Dialog) dialog, ((AlertDialog) dialog).getButton(which));
			}
		};
	}

	public void show() {
		mBuilder.show();
	}
}
