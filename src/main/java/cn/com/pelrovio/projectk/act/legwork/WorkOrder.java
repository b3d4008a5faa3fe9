/*
 * Holds one work order: its ticket id, its content, the name of the member who dispatched it and
 * its add date, all exposed through getters only.
 */
package cn.com.pelrovio.projectk.act.legwork;

/**
 * 工单
 */
public class WorkOrder
{
	private int ticket_id;
	private String content;
	private String member_name;
	private String add_date;

	public int getTicket_id()
	{
		return ticket_id;
	}

	public String getContent()
	{
		return content;
	}

	public String getMember_name()
	{
		return member_name;
	}

	public String getAdd_date()
	{
		return add_date;
	}
}
