/*
 * Serializable record of one schedule event that is passed whole in intent extras; its times are
 * epoch milliseconds and alarm_millis 0 means no reminder.
 */
package cn.com.pelrovio.projectk.act.schedule;

import java.io.Serializable;

/**
 * 日程 as kept in the local table (id is the server's calendar_id) and handed to the detail
 * screen and the reminder. share_member_ids reads "id|name,id|name".
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public String title;
	public String share_member_ids;
	public long startMillis;
	public long endMillis;
	public boolean allDay;
	public boolean editable;
	public long alarm_millis;
}
