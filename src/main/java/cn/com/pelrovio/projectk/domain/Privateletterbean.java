/*
 * One private message with server fields plus the local-only send_status and isshow.
 */
package cn.com.pelrovio.projectk.domain;

/**
 * 一条私信; send_status 与 isshow 只在本地使用
 */
public class Privateletterbean {
	private String pm_id;
	private String send_date;
	private Member_id_info sender_member_id_info;
	private String thumb_img_url;
	private String content;
	/** -1 发送失败, 1 发送中, 0 已发送 */
	private int send_status;
	/** 是否显示发送时间 */
	private boolean isshow;

	public String getPm_id() {
		return pm_id;
	}

	public void setPm_id(String pm_id) {
		this.pm_id = pm_id;
	}

	public String getSend_date() {
		return send_date;
	}

	public void setSend_date(String send_date) {
		this.send_date = send_date;
	}

	public Member_id_info getSender_member_id_info() {
		return sender_member_id_info;
	}

	public void setSender_member_id_info(Member_id_info sender_member_id_info) {
		this.sender_member_id_info = sender_member_id_info;
	}

	public String getThumb_img_url() {
		return thumb_img_url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSend_status() {
		return send_status;
	}

	public void setSend_status(int send_status) {
		this.send_status = send_status;
	}

	public boolean isIsshow() {
		return isshow;
	}

	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}
}
