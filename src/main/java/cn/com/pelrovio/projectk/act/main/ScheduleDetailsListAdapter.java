/*
 * Feeds a day's schedules into the detail list and tells its ScheduleDetailFragment which state to
 * show. setItems replaces the set and then chooses the list, no-data or progress state. The choice
 * depends on whether the set has entries and whether the ScheduleFragment has loaded that date.
 * getView draws each schedule as a timeline row with connector lines.
 */
package cn.com.pelrovio.projectk.act.main;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Schedule;
import cn.com.pelrovio.projectk.util.ViewHolderUtils;

import java.util.HashSet;

public class ScheduleDetailsListAdapter extends BaseAdapter {
    /**
     * Replaced wholesale by setItems and can become null there, which getCount treats as zero
     * rows.
     */
    private HashSet<Schedule> mSchedules=new HashSet<Schedule>();
    private String mDate;
    private Context mContext;
    private ScheduleDetailFragment mFragment;
    private ScheduleFragment mScheduleFragment;
    
    public ScheduleDetailsListAdapter(Context context,ScheduleDetailFragment fragment,ScheduleFragment scheduleFragment){

        mContext=context;
        mFragment=fragment;
        mTime=new Time();
        mScheduleFragment=scheduleFragment;

    }
    @Override
    public int getCount() {
        return mSchedules==null?0:mSchedules.size();
    }

    @Override
    public Schedule getItem(int i) {
        // Rows follow the set's order: the schedule fragment hands over a LinkedHashSet filled in
        // start order. The set is copied to an array on every call.
        return (Schedule) (mSchedules.toArray()[i]);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * A single Time object is reused for every row when formatting start times.
     */
    private Time mTime;
	@Override
	public View getView(int i, View convertview, ViewGroup viewGroup) {
        if(convertview==null){
            convertview= LayoutInflater.from(mContext).inflate(R.layout.main_schedule_list_item, null);
        }
        ImageView circle=ViewHolderUtils.get(convertview, R.id.circle);
        View topLine=ViewHolderUtils.get(convertview, R.id.top_line);
        View bottomLine=ViewHolderUtils.get(convertview, R.id.bottom_line);
        TextView txtDate=ViewHolderUtils.get(convertview, R.id.date);
        TextView txtTitle=ViewHolderUtils.get(convertview, R.id.title);
        Schedule schedule=getItem(i);
        if(schedule.isAllDay()){
            circle.setImageResource(R.drawable.circle_solid);
            txtDate.setText("全天");
        }else{
            circle.setImageResource(R.drawable.circle_hollow);
            // getStart is multiplied by 1000L in long arithmetic to give the milliseconds that
            // Time.set expects.
            mTime.set(schedule.getStart() * 1000L);
            txtDate.setText(mTime.format("%H:%M"));
        }
        txtTitle.setText(schedule.getTitle());

        // Connector lines link the rows: the first row hides its top line and the last row hides
        // its bottom line. With three rows, row 0 shows only the bottom, row 1 shows both and row
        // 2 shows only the top. A single row hides both lines.
        if(getCount()<=1){
            topLine.setVisibility(View.INVISIBLE);
            bottomLine.setVisibility(View.INVISIBLE);
        }
        if(i==0){
            topLine.setVisibility(View.INVISIBLE);
        }else
            topLine.setVisibility(View.VISIBLE);
        if(i==getCount()-1){
            bottomLine.setVisibility(View.INVISIBLE);
        }else
            bottomLine.setVisibility(View.VISIBLE);
        return convertview;
	}



    public void setItems(HashSet<Schedule> items,String date) {
        this.mSchedules = items;
        mDate=date;
        // A non-empty set shows the list. An empty or null set shows the no-data view only when
        // mScheduleFragment.mLoadedMonth contains the date, and the progress view otherwise.
        if(mSchedules!=null&&mSchedules.size()!=0){
            showListView();
        }else if(mScheduleFragment.mLoadedMonth.contains(mDate)) {
            showNoData();
        } else
            showProgress();
    }

    protected void showListView() {
        mFragment.showListView();
    }
    protected void showProgress() {
        mFragment.showProgress();
    }
    protected void showNoData() {
        mFragment.showNoData();
    }
}
