/*
 * DialogFragment offering to upload the phone's contacts: the positive button opens
 * PhoneContactActivity, the negative button has no listener and only closes the dialog.
 */
package cn.com.pelrovio.projectk.pubv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cn.com.pelrovio.projectk.act.contacts.PhoneContactActivity;

/**
 * 还没上传过手机通讯录时的提示，"去上传"打开手机通讯录界面
 */
public class UploadContactDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle("上传通讯录").setMessage("上传手机通讯录，可以快速找到已在公司的同事和朋友")
				.setPositiveButton("去上传", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the fragment's startActivity, which needs the fragment still
						// attached to its activity; the dialog closes after the click.
						startActivity(new Intent(getActivity(), PhoneContactActivity.class));
					}
				}).setNegativeButton("以后再说", null).create();
	}
}
