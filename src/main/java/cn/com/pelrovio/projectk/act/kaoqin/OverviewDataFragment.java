/*
 * Shows one attendance summary from an Overview object in ten labels, each with a unit suffix or a
 * no-data placeholder. A caller may hand over the overview before or after the view exists:
 * setmOverview stores it and writes the labels only once onCreateView has built them, and
 * onCreateView replays the stored value. The progress and no-record panels are toggled by callers
 * through the show and hide methods, which do nothing until the view has been inflated.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Overview;

public class OverviewDataFragment extends Fragment {
    private int position;
    /**
     * Null until onCreateView runs. setmOverview uses it to tell whether the label fields have
     * been looked up yet.
     */
    private View main;
    /**
     * Holds the last overview handed in, even one that arrived before the view existed.
     */
    private Overview mOverview;
    /**
     * Both stay null before onCreateView, which is why every show and hide method checks them
     * first.
     */
    private View mProgress;
    private View mNoRecord;
    private TextView mWorkDayNum;
    private TextView mActualWorkDay;
    private TextView mExtraWorkHour;
    private TextView mLeaveHour;
    private TextView mRemainExchange;
    private TextView mRemainAnnual;
    private TextView mLateNum;
    private TextView mEarlyNum;
    private TextView mRealNoCheckNum;
    private TextView mNoCheckNum;


    public void setPosition(int position) {
        this.position = position;
    }

    public Overview getmOverview() {
        return mOverview;
    }

    /**
     * The value is stored before the guard, so getmOverview returns it even when no view exists
     * yet; onCreateView then shows it. A null overview leaves the current labels unchanged.
     */
    public void setmOverview(Overview mOverview) {
        this.mOverview = mOverview;
        if(main==null||mOverview==null){
            return;
        }
        // Each field follows the same rule: null shows the no-data text, and any other value gets
        // a unit appended.
        String work_day = mOverview.getWork_day();
        if(work_day==null){
            mWorkDayNum.setText("无数据");
        }else{
            // The work-day count is parsed as an integer, so "05" shows as 5天. A non-integer value
            // such as "4.5" would throw NumberFormatException.
            mWorkDayNum.setText(Integer.valueOf(work_day)+"天");
        }
        String actual_work_day = mOverview.getActual_work_day();
        if(actual_work_day==null){
            mActualWorkDay.setText("无数据");
        }else{
            // The remaining day and hour values are appended as they arrive; for example, "3.5"
            // becomes 3.5小时.
            mActualWorkDay.setText(actual_work_day+"天");
        }
        String extra_work_time_total = mOverview.getExtra_work_time_total();
        if(extra_work_time_total==null){
            mExtraWorkHour.setText("无数据");
        }else{
            mExtraWorkHour.setText(extra_work_time_total+"小时");
        }
        String leave_time_total = mOverview.getLeave_time_total();
        if(leave_time_total==null){
            mLeaveHour.setText("无数据");
        }else{
            mLeaveHour.setText(leave_time_total+"小时");
        }
        String remain_exchange_worktime = mOverview.getRemain_exchange_worktime();
        if(remain_exchange_worktime==null){
            mRemainExchange.setText("无数据");
        }else{
            mRemainExchange.setText(remain_exchange_worktime+"小时");
        }
        String remain_annual_leave = mOverview.getRemain_annual_leave();
        if(remain_annual_leave==null){
            mRemainAnnual.setText("无数据");
        }else{
            mRemainAnnual.setText(remain_annual_leave+"小时");
        }
        String late_num = mOverview.getLate_num();
        if(late_num==null){
            mLateNum.setText("无数据");
        }else{
            // Count fields use the 次 suffix, for example "2" becomes 2次.
            mLateNum.setText(mOverview.getLate_num()+"次");
        }
        String early_num = mOverview.getEarly_num();
        if(early_num==null){
            mEarlyNum.setText("无数据");
        }else{
            mEarlyNum.setText(mOverview.getEarly_num()+"次");
        }
        String real_no_checking_num = mOverview.getReal_no_checking_num();
        if(real_no_checking_num==null){
            mRealNoCheckNum.setText("无数据");
        }else{
            mRealNoCheckNum.setText(mOverview.getReal_no_checking_num()+"次");
        }
        String no_checking_num = mOverview.getNo_checking_num();
        if(no_checking_num==null){
            mNoCheckNum.setText("无数据");
        }else{
            mNoCheckNum.setText(mOverview.getNo_checking_num()+"次");
        }
    }
    /**
     * Calls made before the view exists are dropped rather than remembered, so the panel shows its
     * layout default when first created.
     */
    public void showProgress(){
        if(mProgress!=null){
            mProgress.setVisibility(View.VISIBLE);
        }
    }
    public void hideProgress(){
        if(mProgress!=null){
            mProgress.setVisibility(View.GONE);
        }
    }
    public void showNoRecord(){
        if(mNoRecord!=null){
            mNoRecord.setVisibility(View.VISIBLE);
        }
    }
    public void hideNoRecord(){
        if(mNoRecord!=null){
            mNoRecord.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Once main is set, later setmOverview calls write directly to the labels.
        main=inflater.inflate(R.layout.overview_data_layout, container, false);
        View progress_wrapper=main.findViewById(R.id.overview_data_progress_wrapper);
        View overview_data_nodata = main.findViewById(R.id.overview_data_nodata);
        mProgress= progress_wrapper;
        mNoRecord=overview_data_nodata;
        mWorkDayNum= (TextView) main.findViewById(R.id.clocking_overview_data_work_day);
        mActualWorkDay= (TextView) main.findViewById(R.id.clocking_overview_data_actual_work_day);
        mExtraWorkHour= (TextView) main.findViewById(R.id.clocking_overview_data_extra_work_day);
        mLeaveHour= (TextView) main.findViewById(R.id.clocking_overview_data_leave_time_total);
        mRemainExchange= (TextView) main.findViewById(R.id.clocking_overview_data_remain_exchange_worktime);
        mRemainAnnual= (TextView) main.findViewById(R.id.clocking_overview_data_remain_annual_leave);
        mLateNum= (TextView) main.findViewById(R.id.clocking_overview_data_late_num);
        mEarlyNum= (TextView) main.findViewById(R.id.clocking_overview_data_early_num);
        mRealNoCheckNum= (TextView) main.findViewById(R.id.clocking_overview_data_real_no_checking_num);
        mNoCheckNum= (TextView) main.findViewById(R.id.clocking_overview_data_no_checking_num);
        // Applies an overview received before the view existed. With a null overview, the labels
        // keep their layout text.
        setmOverview(mOverview);
        return main;
    }

}
