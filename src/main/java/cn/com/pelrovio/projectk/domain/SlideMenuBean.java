/*
 * Mutable holder for one side-menu row with no logic of its own; every value except isbackgroud
 * goes through a getter and setter.
 */
package cn.com.pelrovio.projectk.domain;

import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单的一项：文字、图标，以及按消息子id（messageAppID）统计的未读角标
 */
public class SlideMenuBean {
	/**
	 * Public and read or written directly by callers rather than through an accessor; it starts
	 * false.
	 */
	public boolean isbackgroud;
	private String content;
	private Drawable drawable;
	private String messageAppID;
	private String message;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public String getMessageAppID() {
		return messageAppID;
	}

	public void setMessageAppID(String messageAppID) {
		this.messageAppID = messageAppID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
