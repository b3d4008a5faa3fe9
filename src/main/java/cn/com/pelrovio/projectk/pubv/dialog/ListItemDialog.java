/*
 * Builds one AlertDialog around a ListView in the constructor; setTitle and setItems may come in
 * any order before show, and a tap leaves the dialog open until the listener calls dismiss.
 */
package cn.com.pelrovio.projectk.pubv.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 带标题的单列选项对话框，点选项时回调（回调里自行dismiss）
 */
public class ListItemDialog {
	private AlertDialog mDialog;
	private ListView mListView;

	public ListItemDialog(Context context) {
		mListView = new ListView(context);
		mDialog = new AlertDialog.Builder(context).setView(mListView).create();
	}

	public void setTitle(String title) {
		mDialog.setTitle(title);
	}

	public void setItems(String[] items, AdapterView.OnItemClickListener listener) {
		// Each call replaces the adapter and listener, so only the latest items and handler apply.
		mListView.setAdapter(new ArrayAdapter<String>(mListView.getContext(), android.R.layout.simple_list_item_1, items));
		mListView.setOnItemClickListener(listener);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
