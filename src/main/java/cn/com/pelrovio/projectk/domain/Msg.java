/*
 * One conversation row as delivered by the server, with both parties as Member_id_info and the
 * counts and dates kept as strings. Only the unread count has a setter, so it is the one field
 * callers can change after loading.
 */
package cn.com.pelrovio.projectk.domain;

/**
 * 私信会话列表项
 */
public class Msg {
	private String relation_id;
	private Member_id_info sender_member_id_info;
	private Member_id_info receiver_member_id_info;
	private String content;
	private String unread_total_num;
	private String last_send_date;
	private String last_send_time;

	public String getRelation_id() {
		return relation_id;
	}

	public Member_id_info getSender_member_id_info() {
		return sender_member_id_info;
	}

	public Member_id_info getReceiver_member_id_info() {
		return receiver_member_id_info;
	}

	public String getContent() {
		return content;
	}

	public String getUnread_total_num() {
		return unread_total_num;
	}

	public void setUnread_total_num(String unread_total_num) {
		this.unread_total_num = unread_total_num;
	}

	public String getLast_send_date() {
		return last_send_date;
	}

	public String getLast_send_time() {
		return last_send_time;
	}
}
