/*
 * Reads every phone number from the device contacts, shows them as name and number rows, dials a
 * tapped row, and uploads the whole list through the right title button. Each number becomes its
 * own entry, so a person with two numbers appears twice. The same mContacts list backs the
 * SimpleAdapter, the dial lookup by position, and the upload payload. After a successful upload,
 * its size is stored through Cakecontrol.setContactCount.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.util.ProgressDialogUtils;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机联系人：点击拨号，右上角把通讯录（name、mobile）上传到服务器，用于匹配新的朋友
 */
public class PhoneContactActivity extends BaseActivity {

	/**
	 * Each map has the keys name and mobile. These keys serve both as the SimpleAdapter columns
	 * and as the JSON field names sent to the server.
	 */
	private ArrayList<Map<String, String>> mContacts = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.contacts_list_act);
		super.onCreate(savedInstanceState);
		setTitle("手机联系人");
		setRightButtonListener(R.drawable.icon_btn_confrim_btn_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upload();
			}
		});

		// Queries the phone data table, which has one row per number, sorted by display name. It
		// needs the read-contacts permission, and a null cursor is treated as no contacts.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> contact = new HashMap<String, String>();
				// Column indexes follow the projection order: 0 is the display name, 1 is the
				// number.
				contact.put("name", cursor.getString(0));
				contact.put("mobile", cursor.getString(1));
				mContacts.add(contact);
			}
			cursor.close();
		}
		// The contacts are read synchronously on the main thread, so the progress view can be
		// hidden right away.
		findViewById(R.id.progress).setVisibility(View.GONE);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new SimpleAdapter(this, mContacts, android.R.layout.simple_list_item_2, new String[] { "name", "mobile" }, new int[] {
				android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so position indexes mContacts directly; for example, the
				// fourth row dials the mobile stored in the fourth map.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mContacts.get(position).get("mobile"))));
			}
		});
	}

	private void upload() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		// JSONArray turns each map into a JSON object, giving text like
		// [{"name":...,"mobile":...}]. An empty list uploads [].
		params.put("contacts", new JSONArray(mContacts).toString());
		ProgressDialogUtils.showProgress("上传中...", this);
		new AQuery(this).ajax("https://www.attendance-app.example/api/out_contact/upload_contacts", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// The dialog is hidden before any branch, so every outcome clears it.
				ProgressDialogUtils.hideProgress();
				if (status.getCode() != 200 || json == null) {
					Toast.makeText(PhoneContactActivity.this, R.string.network_unconnected, Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.getInt("code") == 0) {
						// The count of uploaded numbers is stored only when the server answers
						// code 0.
						Cakecontrol.setContactCount(PhoneContactActivity.this, mContacts.size());
						Toast.makeText(PhoneContactActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
					} else {
						ShowServiceMessage.Show(PhoneContactActivity.this, jsonObject.getString("code"));
					}
				} catch (Exception e) {
					// Malformed JSON is only logged, and the user sees no message.
					e.printStackTrace();
				}
			}
		});
	}
}
