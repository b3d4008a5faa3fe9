/*
 * Holds one outwork report, with content, address and add date, as fields that expose only
 * getters.
 */
package cn.com.pelrovio.projectk.act.legwork;

/**
 * 外勤报告
 */
public class Report
{
	private int report_id;
	private String content;
	private String address;
	private String add_date;

	public int getReport_id()
	{
		return report_id;
	}

	public String getContent()
	{
		return content;
	}

	public String getAddress()
	{
		return address;
	}

	public String getAdd_date()
	{
		return add_date;
	}
}
