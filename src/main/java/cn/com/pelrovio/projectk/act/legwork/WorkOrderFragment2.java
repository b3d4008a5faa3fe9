/*
 * Lists work orders as a LegWorkListFragment page. loadPage asks mRequestService for orders from
 * minId, getPageId pages by ticket_id, and each row shows the content, the dispatcher's name and
 * the date.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

import java.util.List;

/**
 * 工单
 */
public class WorkOrderFragment2 extends LegWorkListFragment<WorkOrder>
{
	@Override
	protected int getSubId()
	{
		return 46;
	}

	@Override
	protected void setActionBarTitle(TextView titleView)
	{
		titleView.setText(R.string.work_order);
	}

	@Override
	protected void loadPage(int minId, HttpRequestCallBackCommon<List<WorkOrder>> callBack)
	{
		mRequestService.loadWorkOrders(mActivity, minId, callBack);
	}

	@Override
	protected int getPageId(WorkOrder item)
	{
		return item.getTicket_id();
	}

	@Override
	protected BaseAdapter createAdapter()
	{
		return new RowAdapter()
		{
			@Override
			protected String[] getTexts(WorkOrder item)
			{
				// The second line puts a fixed dispatcher label before the member name, so a null
				// name shows as the label followed by "null".
				return new String[] { item.getContent(), "派单人：" + item.getMember_name(), item.getAdd_date() };
			}
		};
	}
}
