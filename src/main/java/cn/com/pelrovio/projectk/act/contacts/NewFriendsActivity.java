/*
 * Lists contact requests and suggestions, fetched with type 1, into mContacts, which
 * NewFriendsAdapter shares. The activity observes ContactOperationHelper and refetches the whole
 * list on any notification, so an accept or add made anywhere refreshes it. Each successful fetch
 * clears and refills the same list object, so the adapter keeps seeing current data.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.legwork.NewFriendsAdapter;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 新的朋友（联系人请求与推荐，get_contacts的type 1），同意/添加成功后重新加载
 */
public class NewFriendsActivity extends BaseActivity implements Observer {

	/**
	 * Shared with the adapter by reference. It is cleared and refilled but never reassigned.
	 */
	private List<NewContact> mContacts = new ArrayList<NewContact>();
	private NewFriendsAdapter mAdapter;
	private AQuery mAQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.contacts_list_act);
		super.onCreate(savedInstanceState);
		mAQuery = new AQuery(this);
		setTitle("新的朋友");
		mAdapter = new NewFriendsAdapter(this, mContacts);
		((ListView) findViewById(R.id.listview)).setAdapter(mAdapter);
		ContactOperationHelper.getInstance().addObserver(this);
		loadData();
	}

	private void loadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("type", 1);
		mAQuery.ajax("https://www.attendance-app.example/api/out_contact/get_contacts", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// The progress view is hidden on every answer, including failures. Later reloads
				// never show it again.
				findViewById(R.id.progress).setVisibility(View.GONE);
				// A non-200 status or a null body shows a connection toast and leaves the previous
				// list in place.
				if (status.getCode() != 200 || json == null) {
					Toast.makeText(NewFriendsActivity.this, R.string.network_unconnected, Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(json);
					// Code 0 means success. Any other code is passed to ShowServiceMessage as a
					// string.
					if (jsonObject.getInt("code") == 0) {
						mContacts.clear();
						mContacts.addAll(NewContact.json2List(jsonObject.getString("data")));
						mAdapter.notifyDataSetChanged();
					} else {
						ShowServiceMessage.Show(NewFriendsActivity.this, jsonObject.getString("code"));
					}
				} catch (Exception e) {
					// Parse errors are only logged, so the list stays as it was.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void update(Observable observable, Object data) {
		// The kind of operation is ignored; every notification triggers a full reload.
		loadData();
	}

	@Override
	protected void onDestroy() {
		ContactOperationHelper.getInstance().deleteObserver(this);
		// Observable.deleteObserver does nothing for an object that was never registered.
		ContactOperationHelper.getInstance().deleteObserver(mAdapter);
		super.onDestroy();
	}
}
