// Stand-in for the maker's widget library M_Dialog: a title, a message and up to two buttons, built in code.
package com.example.androidwidgetlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class M_Dialog {
	private final Dialog mDialog;
	private final TextView mTitle;
	private final TextView mMessage;
	private final Button mOk;
	private final Button mCancel;

	public interface M_DialogClick {
		void click(Dialog dialog, View v);
	}

	public M_Dialog(Context context) {
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		mTitle = new TextView(context);
		mTitle.setTextSize(18);
		mTitle.setGravity(Gravity.CENTER);
		mMessage = new TextView(context);
		mMessage.setPadding(0, pad, 0, pad);
		LinearLayout buttons = new LinearLayout(context);
		mOk = addButton(buttons);
		mCancel = addButton(buttons);
		root.addView(mTitle);
		root.addView(mMessage);
		root.addView(buttons);
		mDialog.setContentView(root);
	}

	private Button addButton(LinearLayout row) {
		Button b = new Button(row.getContext());
		b.setVisibility(View.GONE);
		row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	public void setOK(int textRes, M_DialogClick click) {
		setOK(mDialog.getContext().getString(textRes), click);
	}

	public void setOK(String text, M_DialogClick click) {
		bind(mOk, text, click);
	}

	public void setCancel(int textRes, M_DialogClick click) {
		setCancel(mDialog.getContext().getString(textRes), click);
	}

	public void setCancel(String text, M_DialogClick click) {
		bind(mCancel, text, click);
	}

	private void bind(Button b, String text, final M_DialogClick click) {
		b.setText(text);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click.click(mDialog, v);
			}
		});
	}

	public void show() {
		mDialog.show();
	}
}
