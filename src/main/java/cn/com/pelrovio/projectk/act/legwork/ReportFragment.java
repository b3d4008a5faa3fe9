/*
 * Shows the report list as a LegWorkListFragment page. loadPage fetches reports through
 * mRequestService starting at minId, getPageId gives each report's report_id, and the adapter
 * turns a report into three text lines. The action-bar pen icon opens NewReportActivity. While the
 * fragment exists it listens on the shared bus, and a posted event reloads the list.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 报告：右上角写报告，提交成功后（总线事件）重新加载
 */
public class ReportFragment extends LegWorkListFragment<Report>
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy stops the bus from holding this fragment
		// after it is gone, so the two calls must stay paired.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy()
	{
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/** NewReportActivity posts a plain Object when a report was added */
	@Subscribe
	public void onNewReport(Object event)
	{
		// Because the parameter type is Object, Otto delivers every event posted on this bus here,
		// not only the one from NewReportActivity, so any post reloads from 0.
		load(0);
	}

	@Override
	protected int getSubId()
	{
		return 0;
	}

	@Override
	protected void setActionBarTitle(TextView titleView)
	{
		titleView.setText(R.string.report);
	}

	@Override
	protected int getActionBarRightImageResource()
	{
		return R.drawable.icon_xie_xml;
	}

	@Override
	protected void onActionBarRightClick()
	{
		startActivity(new Intent(mActivity, NewReportActivity.class));
	}

	@Override
	protected void loadPage(int minId, HttpRequestCallBackCommon<List<Report>> callBack)
	{
		mRequestService.loadReports(mActivity, minId, callBack);
	}

	@Override
	protected int getPageId(Report item)
	{
		return item.getReport_id();
	}

	@Override
	protected BaseAdapter createAdapter()
	{
		return new RowAdapter()
		{
			@Override
			protected String[] getTexts(Report item)
			{
				// The row lines, in order, are the content, the address and the date added.
				return new String[] { item.getContent(), item.getAddress(), item.getAdd_date() };
			}
		};
	}
}
