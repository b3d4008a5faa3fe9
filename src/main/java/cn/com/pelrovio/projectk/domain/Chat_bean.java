/*
 * Immutable piece of a parsed message: a type, an identifier and text, set once in the constructor
 * and read through getters.
 */
package cn.com.pelrovio.projectk.domain;

/**
 * 私信内容中 <KK{...}KK> 里的一段: type 2 文字, 4 表情(identifier 为表情图片路径)
 */
public class Chat_bean {
	private int type;
	private String identifier;
	private String text;

	public Chat_bean(int type, String identifier, String text) {
		this.type = type;
		this.identifier = identifier;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getText() {
		return text;
	}
}
