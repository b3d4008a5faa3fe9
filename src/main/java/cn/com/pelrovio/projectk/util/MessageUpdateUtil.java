/*
 * Pages through one app's message list on the server and, for each unread entry of the given type,
 * sends a message_delete request with its message_id. update starts at offset 0, and each response
 * callback asks for the next page only when the page came back full, so paging runs as a chain of
 * callbacks. The singleton keeps the application context and one AQuery, and baseParams reads the
 * token afresh for every request.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;

import cn.com.pelrovio.projectk.act.init.Login_util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把服务器上某应用某类（子id）的未读消息标为已读，与首页消息列表点开消息时的做法相同。
 */
public class MessageUpdateUtil {
	private static final String URL = "https://www.attendance-service.example/api/message/";
	private static final int PER_PAGE = 10;
	private static MessageUpdateUtil instance;
	private Context mContext;
	private AQuery mAq;

	private MessageUpdateUtil(Context context) {
		// The application context is kept so that the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();
		mAq = new AQuery(mContext);
	}

	public static synchronized MessageUpdateUtil getInstance(Context context) {
		if (instance == null) {
			instance = new MessageUpdateUtil(context);
		}
		return instance;
	}

	public void update(int appId, int subId) {
		load(appId, subId, 0);
	}

	/**
	 * 分页取该应用的消息，逐条标记其中未读的subId类消息
	 */
	private void load(final int appId, final int subId, final int offset) {
		Map<String, Object> params = baseParams();
		params.put("app_id", String.valueOf(appId));
		params.put("offset", offset);
		params.put("per_page", PER_PAGE);
		mAq.ajax(URL + "message_list", params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				if (object == null) {
					return;
				}
				try {
					// Byte-order marks are stripped first, because they would make the JSON parse
					// fail; a missing field is logged by the catch below.
					JSONObject json = new JSONObject(object.replace("\ufeff", ""));
					if (json.getInt("code") != 0) {
						return;
					}
					JSONArray data = json.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject job = data.getJSONObject(i);
						if (job.getInt("type_id") == subId && job.getInt("status") == 0) {
							Map<String, Object> readParams = baseParams();
							readParams.put("message_id", job.getString("message_id"));
							// The answer to each request is not used.
							mAq.ajax(URL + "message_delete", readParams, String.class, new AjaxCallback<String>());
						}
					}
					// A full page may have more behind it. With 23 messages, offsets 0, 10 and 20
					// are fetched and the 3-item page ends the chain. With exactly 20, an empty
					// third page ends it.
					if (data.length() == PER_PAGE) {
						load(appId, subId, offset + PER_PAGE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private Map<String, Object> baseParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(mContext));
		params.put("source", "3");
		params.put("version", "21");
		return params;
	}
}
