/*
 * Holds one outwork message with read-only fields. message_id also serves as the paging id in
 * NoticesFragment.
 */
package cn.com.pelrovio.projectk.act.legwork;

/**
 * 外勤消息
 */
public class Notice
{
	private int message_id;
	private String content;
	private String add_date;
	private String to_member_names;
	private int reply_total;

	public int getMessage_id()
	{
		return message_id;
	}

	public String getContent()
	{
		return content;
	}

	public String getAdd_date()
	{
		return add_date;
	}

	public String getTo_member_names()
	{
		return to_member_names;
	}

	public int getReply_total()
	{
		return reply_total;
	}
}
