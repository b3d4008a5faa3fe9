/*
 * Lists the track points uploaded today as a LegWorkListFragment page with a location title. Each
 * loadPage asks for the current date's track, and each row shows the address, the coordinates and
 * the time added.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.DateTools;

import java.util.List;

/**
 * 定位：今天上传的轨迹点
 */
public class TrackFragment extends LegWorkListFragment<Track>
{
	@Override
	protected int getSubId()
	{
		return 0;
	}

	@Override
	protected void setActionBarTitle(TextView titleView)
	{
		titleView.setText(R.string.location);
	}

	@Override
	protected void loadPage(int minId, HttpRequestCallBackCommon<List<Track>> callBack)
	{
		// minId is not passed on, so every page request asks for all of today's points by
		// DateTools.getCurrentDate().
		mRequestService.loadTrackData(mActivity, DateTools.getCurrentDate(), callBack);
	}

	@Override
	protected int getPageId(Track item)
	{
		// Every point reports 0 as its page id, since the request above takes no id.
		return 0;
	}

	@Override
	protected BaseAdapter createAdapter()
	{
		return new RowAdapter()
		{
			@Override
			protected String[] getTexts(Track item)
			{
				// The doubles are joined by string concatenation, so longitude 116.5 and latitude
				// 39.9 give "116.5, 39.9".
				return new String[] { item.getAddress(), item.getLongitude() + ", " + item.getLatitude(), item.getAdd_date() };
			}
		};
	}
}
