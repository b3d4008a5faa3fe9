/*
 * Real-time push payload: app_id and sub_id identify the kind of push, and message carries the
 * fields for that kind. Gson fills it by field name and keeps the field initializers, so a payload
 * with no message key still has an empty Message and every parsed push gets a fresh key.
 */
package cn.com.pelrovio.projectk.domain;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.util.UUID;

/**
 * 实时推送：{"app_id":3,"sub_id":10,"message":{...}}
 */
public class PushNotification implements Serializable {
	private static final long serialVersionUID = 1L;
	private int app_id;
	private int sub_id;
	/**
	 * Initialized so that getMessage() is not null when the JSON has no "message" key.
	 */
	private Message message = new Message();
	/**
	 * 每条推送独有，广播给多个接收者后仍可认出是同一条
	 */
	private String key = UUID.randomUUID().toString();

	/**
	 * @return 解析失败时为null
	 */
	public static PushNotification json2Obj(String json) {
		try {
			// Catching JsonParseException also covers JsonSyntaxException, its subclass.
			return new Gson().fromJson(json, PushNotification.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getApp_id() {
		return app_id;
	}

	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}

	public int getSub_id() {
		return sub_id;
	}

	public void setSub_id(int sub_id) {
		this.sub_id = sub_id;
	}

	public Message getMessage() {
		return message;
	}

	public String getKey() {
		return key;
	}

	/**
	 * One class for every push kind; each kind fills only its own fields, leaving the other
	 * strings null and the ints 0. send_date and from_member_id have setters but no getters here.
	 */
	public static class Message implements Serializable {
		private static final long serialVersionUID = 1L;
		private String title;
		private String send_member_name;
		private String announce_id;
		private String add_date;
		private String member_name;
		private String group_name;
		private int type;
		private String leave_name;
		private String leave_member_name;
		private String checking_unusual_apply_date;
		private int wage_id;
		private String content;
		private String send_date;
		private String from_member_id;

		public String getTitle() {
			return title;
		}

		public String getSend_member_name() {
			return send_member_name;
		}

		public String getAnnounce_id() {
			return announce_id;
		}

		public String getAdd_date() {
			return add_date;
		}

		public String getMember_name() {
			return member_name;
		}

		public String getGroup_name() {
			return group_name;
		}

		public int getType() {
			return type;
		}

		public String getLeave_name() {
			return leave_name;
		}

		public String getLeave_member_name() {
			return leave_member_name;
		}

		public String getChecking_unusual_apply_date() {
			return checking_unusual_apply_date;
		}

		public int getWage_id() {
			return wage_id;
		}

		public String getContent() {
			return content;
		}

		public void setSend_date(String send_date) {
			this.send_date = send_date;
		}

		public void setFrom_member_id(String from_member_id) {
			this.from_member_id = from_member_id;
		}
	}
}
