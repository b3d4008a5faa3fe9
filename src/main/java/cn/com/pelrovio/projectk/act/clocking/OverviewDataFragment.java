/*
 * Shows one attendance summary from an Overview object in ten text views, and offers progress and
 * no-record toggles for a host to drive. setmOverview may be called before or after the view
 * exists: it always stores the object, and onCreateView applies the stored one once the text views
 * are found. A null value shows the no-data text; other values are formatted into day-and-hour
 * labels or count labels.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Overview;

public class OverviewDataFragment extends Fragment {

	/**
	 * main doubles as the "view created" flag that setmOverview checks; the show and hide methods
	 * null-check their own views for the same reason.
	 */
	private View main, mProgress, mNoRecord;
	private int position;
	private TextView mWorkDayNum, mActualWorkDay, mExtraWorkHour,
			mLeaveHour, mRemainExchange, mRemainAnnual, mLateNum, mEarlyNum,
			mRealNoCheckNum, mNoCheckNum;
	private Overview mOverview;

	public void setPosition(int mPosition) {
		this.position = mPosition;
	}

	public Overview getmOverview() {
		return mOverview;
	}

	public void setmOverview(Overview mOverview) {
		this.mOverview = mOverview;
		// Before onCreateView has run, the overview is only stored, and onCreateView shows it. A
		// null overview is stored but changes nothing on screen.
		if (main == null || mOverview == null)
			return;
		String work_day = mOverview.getWork_day();
		if (work_day == null) {
			mWorkDayNum.setText("无数据");
		} else {
			// work_day is parsed as an integer, so leading zeros drop ("05" becomes "5天"), and
			// non-numeric text throws NumberFormatException.
			mWorkDayNum
					.setText(Integer.valueOf(work_day) + "天");
		}

		String actual_work_day = mOverview.getActual_work_day();
		if (actual_work_day == null) {
			mActualWorkDay.setText("无数据");
		} else {
			// Values of this kind are "days/hours" pairs, so "3/4" becomes "3天4小时". A value
			// without "/" has no second element and throws ArrayIndexOutOfBoundsException; parts
			// after the second are ignored.
			String day[] = actual_work_day.split("/");
			mActualWorkDay.setText(day[0] + "天" + day[1]
					+ "小时");
		}
		String extra_work_time_total = mOverview
				.getExtra_work_time_total();
		if (extra_work_time_total == null) {
			mExtraWorkHour.setText("无数据");
		} else {
			String extraWork[] = extra_work_time_total
					.split("/");
			mExtraWorkHour.setText(extraWork[0] + "天"
					+ extraWork[1] + "小时");
		}


		String leaveTotal = mOverview.getLeave_time_total();
		if (leaveTotal == null) {
			mLeaveHour.setText("无数据");
		} else {
			String leave[] = leaveTotal.split("/");
			mLeaveHour.setText(leave[0] + "天" + leave[1] + "小时");
		}

		String remain_exchange_worktime = mOverview
				.getRemain_exchange_worktime();
		if (remain_exchange_worktime == null) {
			mRemainExchange.setText("无数据");
		} else {
			String remain_exchange_worktimes[] = remain_exchange_worktime
					.split("/");
			mRemainExchange.setText(remain_exchange_worktimes[0] + "天"
					+ remain_exchange_worktimes[1] + "小时");
		}
		String remain_annual_leave = mOverview.getRemain_annual_leave();
		if (remain_annual_leave == null) {
			mRemainAnnual.setText("无数据");
		} else {
			String remain_annual_leaves[] = remain_annual_leave.split("/");
			mRemainAnnual.setText(remain_annual_leaves[0] + "天"
					+ remain_annual_leaves[1] + "小时");
		}
		// Counts are shown as received with the 次 suffix, without parsing, so "2" becomes "2次".
		String late_num = mOverview.getLate_num();
		if (late_num == null) {
			mLateNum.setText("无数据");
		} else {
			mLateNum.setText(mOverview.getLate_num() + "次");
		}
		String early_num = mOverview.getEarly_num();
		if (early_num == null) {
			mEarlyNum.setText("无数据");
		} else {
			mEarlyNum.setText(mOverview.getEarly_num() + "次");
		}
		String real_no_checking_num = mOverview.getReal_no_checking_num();
		if (real_no_checking_num == null) {
			mRealNoCheckNum.setText("无数据");
		} else {
			mRealNoCheckNum.setText(mOverview.getReal_no_checking_num() + "次");
		}
		String no_checking_num = mOverview.getNo_checking_num();
		if (no_checking_num == null) {
			mNoCheckNum.setText("无数据");
		} else {
			mNoCheckNum.setText(no_checking_num + "次");
		}
	}
	
	/**
	 * All four toggles do nothing before onCreateView has run, and such early calls are dropped,
	 * not replayed later.
	 */
	public void showProgress(){
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}
	public void hideProgress(){
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
	}
	
	public void showNoRecord(){
		if (mNoRecord != null) {
			mNoRecord.setVisibility(View.VISIBLE);
		}
	}
	public void hideNoRecord(){
		if (mNoRecord != null) {
			mNoRecord.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// main is set before the lookups and before setmOverview below, whose guard needs it
		// non-null.
		main = inflater.inflate(R.layout.overview_data_layout, container, false);
		mProgress = main.findViewById(R.id.overview_data_progress_wrapper);
		mNoRecord = main.findViewById(R.id.overview_data_nodata);
		mWorkDayNum = (TextView) main.findViewById(R.id.clocking_overview_data_work_day);
		mActualWorkDay = (TextView) main.findViewById(R.id.clocking_overview_data_actual_work_day);
		mExtraWorkHour = (TextView) main.findViewById(R.id.clocking_overview_data_extra_work_day);
		mLeaveHour = (TextView) main.findViewById(R.id.clocking_overview_data_leave_time_total);
		mRemainExchange = (TextView) main.findViewById(R.id.clocking_overview_data_remain_exchange_worktime);
		mRemainAnnual = (TextView) main.findViewById(R.id.clocking_overview_data_remain_annual_leave);
		mLateNum = (TextView) main.findViewById(R.id.clocking_overview_data_late_num);
		mEarlyNum = (TextView) main.findViewById(R.id.clocking_overview_data_early_num);
		mRealNoCheckNum = (TextView) main.findViewById(R.id.clocking_overview_data_real_no_checking_num);
		mNoCheckNum = (TextView)  main.findViewById(R.id.clocking_overview_data_no_checking_num);
		// Applies an overview stored before the view existed; if none was stored, the layout's own
		// text stays.
		setmOverview(mOverview);
		return main;
	}
	
}
