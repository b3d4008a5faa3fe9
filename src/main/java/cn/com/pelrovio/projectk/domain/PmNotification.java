/*
 * Private-message push payload, built by hand with org.json rather than Gson. It is Serializable
 * so the parsed object can be handed on in intents.
 */
package cn.com.pelrovio.projectk.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信推送：{"from_member_id":..,"from_member_name":..,"send_date":..,"file_list":..}
 */
public class PmNotification implements Serializable {
	private static final long serialVersionUID = 1L;
	private String from_member_id;
	private String from_member_name;
	private String send_date;
	/**
	 * 附带的图片（原样的JSON文本）
	 */
	private String file_list;

	/**
	 * optString returns "" for an absent key, so no field is ever null after parsing. Only text
	 * that is not a JSON object throws, and the JSONException goes to the caller.
	 */
	public static PmNotification json2Obj(String json) throws JSONException {
		JSONObject job = new JSONObject(json);
		PmNotification notification = new PmNotification();
		notification.from_member_id = job.optString("from_member_id");
		notification.from_member_name = job.optString("from_member_name");
		notification.send_date = job.optString("send_date");
		notification.file_list = job.optString("file_list");
		return notification;
	}

	public String getFrom_member_id() {
		return from_member_id;
	}

	public String getFrom_member_name() {
		return from_member_name;
	}

	public String getSend_date() {
		return send_date;
	}

	public String getFile_list() {
		return file_list;
	}
}
