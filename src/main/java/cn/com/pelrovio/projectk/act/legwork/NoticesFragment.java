/*
 * Lists outwork messages through the paged base list. Each page is fetched with
 * mRequestService.loadLegWorkMessage and paged by message id. It replaces the base list's empty
 * right button with a write icon that opens NoticesCreateActivity.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

import java.util.List;

/**
 * 外勤消息：右上角发通知（NoticesCreateActivity）
 */
public class NoticesFragment extends LegWorkListFragment<Notice>
{
	@Override
	protected int getSubId()
	{
		return 45;
	}

	@Override
	protected void setActionBarTitle(TextView titleView)
	{
		titleView.setText(R.string.notices);
	}

	@Override
	protected int getActionBarRightImageResource()
	{
		return R.drawable.icon_xie_xml;
	}

	@Override
	protected void onActionBarRightClick()
	{
		startActivity(new Intent(mActivity, NoticesCreateActivity.class));
	}

	@Override
	protected void loadPage(int minId, HttpRequestCallBackCommon<List<Notice>> callBack)
	{
		mRequestService.loadLegWorkMessage(mActivity, minId, callBack);
	}

	@Override
	protected int getPageId(Notice item)
	{
		// The last row's message id becomes minId for the next request, and an id of 0 ends
		// paging.
		return item.getMessage_id();
	}

	@Override
	protected BaseAdapter createAdapter()
	{
		return new NoticesAdapter(mActivity, mDatas);
	}
}
