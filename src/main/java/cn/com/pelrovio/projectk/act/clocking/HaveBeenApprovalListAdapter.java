/*
 * Binds ClockingApply records to rows of have_been_approval_list_item, one row per record in the
 * held list. getView reuses rows through a Holder kept in the view tag and rewrites the member,
 * type label, time span, duration, status badge, remark and after-the-fact label on each call.
 * Durations are turned from hours into days with WORK_HOUR as the length of a day, and leave_unit
 * chooses the form. Type id 3 shows a single date and no duration, and type id 5 shows the span
 * with no duration.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.ClockingApply;
import cn.com.pelrovio.projectk.pubv.clender.CalendarHelper;
import cn.com.pelrovio.projectk.util.DateTools;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class HaveBeenApprovalListAdapter extends BaseAdapter
{
    /**
     * Log tag used by debug.
     */
    private static final String TAG   = "zj";
    private static final boolean DEBUG = true;
    private ArrayList<ClockingApply> mApplies;
    private Context                  mContext;
    private ApprovalDialog           mApprovalDialog;
    /**
     * strftime-style pattern for android.text.format.Time.format, unlike the DateTools pattern
     * MMdd below; 09:05 on March 15 prints as "03-15 09:05".
     */
    private final String             MMddHHmm = "%m-%d %H:%M";
    private final String             MMdd = "MM-dd";
    /**
     * Hours that make one day in the duration text.
     */
    private final int                WORK_HOUR    = 8;

    /**
     * Keeps the list by reference. The list must be non-null because getCount calls size on it.
     */
    public HaveBeenApprovalListAdapter(Context context,
            ArrayList<ClockingApply> applies, SubmitCallBack callBack)
    {
        mContext = context;
        mApplies = applies;
    }

    @Override
    public int getCount()
    {
        return mApplies.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mApplies.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    class Holder
    {
        TextView memberName;
        TextView typeName;
        TextView startTime;
        TextView totalTime;
        TextView remark;
        Button   btnStatus;
        TextView status;
        TextView txtAfter;
        View     totalTimeWrapper;
        View     statusWrapper;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent)
    {
        Holder holder = null;
        if (convertview == null)
        {
            // Inflated with a null parent, so the layout_* attributes on the XML root are not
            // applied.
            convertview = LayoutInflater.from(mContext).inflate(
                    R.layout.have_been_approval_list_item, null);
            holder = new Holder();
            holder.memberName = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_member);
            holder.typeName = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_type);
            holder.txtAfter = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_apply_after);
            holder.startTime = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_starttime);
            holder.totalTime = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_totaltime);
            holder.totalTimeWrapper = convertview
                    .findViewById(R.id.have_been_list_item_totaltime_wrapper);
            holder.status = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_status);
            holder.btnStatus = (Button) convertview
                    .findViewById(R.id.have_been_list_item_status_right);
            holder.remark = (TextView) convertview
                    .findViewById(R.id.have_been_list_item_remark);
            convertview.setTag(holder);
        }
        else
        {
            holder = (Holder) convertview.getTag();
        }

        // Prefixing "" makes the value a string, so a null name shows as "null".
        holder.memberName.setText("" + mApplies.get(position).getMember_name());
        // Type ids 1, 2, 3 and 5 map to labels. Other ids show none.
        if (mApplies.get(position).getAction_type_id() == 1) {
            holder.typeName.setText("请假("+ mApplies.get(position).getType_name()+")");
        } else if (mApplies.get(position).getAction_type_id() == 2) {
            holder.typeName.setText("加班("+ mApplies.get(position).getType_name()+")");
        } else if (mApplies.get(position).getAction_type_id() == 3) {
        	 holder.typeName.setText("补卡("+ mApplies.get(position).getType_name()+")");
        } else if (mApplies.get(position).getAction_type_id() == 5) {
        	 holder.typeName.setText("外勤");
        } else {
        	 holder.typeName.setText("");
        }

        //补卡只显示补卡时间
        if(mApplies.get(position).getAction_type_id() == 3){
        	
        	holder.totalTimeWrapper.setVisibility(View.GONE);
        	// The start seconds are scaled to milliseconds in long arithmetic and printed as month
        	// and day only.
        	holder.startTime.setText("" + DateTools.getFormatDate(
        					mApplies.get(position).getAction_start_time()*1000L, MMdd));
        }else{

        	// Seconds are scaled to milliseconds and formatted by Time in the device's default
        	// time zone, giving text such as "03-15 09:00至03-15 18:00".
        	long startSeconds = mApplies.get(position).getAction_start_time();
        	long endSeconds = mApplies.get(position).getAction_end_time();
        	Time startTime, endTime;
        	startTime = new Time();
        	endTime = new Time();
        	startTime.set(startSeconds*1000);

        	String start = startTime.format(MMddHHmm);
        	endTime.set(endSeconds*1000);
        	String end = endTime.format(MMddHHmm);
        	holder.startTime.setText(start + "至" + end);
			// Type 5 hides the duration wrapper, but the run time below is still parsed and
			// written into the hidden view.
			if (mApplies.get(position).getAction_type_id() == 5) {
				holder.totalTimeWrapper.setVisibility(View.GONE);
			} else {
				holder.totalTimeWrapper.setVisibility(View.VISIBLE);
			}
        	// The run time is taken as a whole number of hours.
        	int time = Integer.valueOf(mApplies.get(position).getAction_run_time());

        	// With leave_unit 1, hours split into days and leftover hours: 19 gives 2天3小时, 16
        	// gives 2天 and 5 gives 5小时. Any other unit counts in half days. Under 8 hours is 半天,
        	// and any remainder adds 半, so 12 and 9 both give 1天半 while 16 gives 2天.
        	if (mApplies.get(position).getLeave_unit()==1) {
        		if (time>=WORK_HOUR) {
        			holder.totalTime.setText(time/WORK_HOUR + "天"
        					+ (time%WORK_HOUR==0?"":time%WORK_HOUR + "小时"));

        		}
        		else {
        			holder.totalTime.setText(time+"小时");
        		}
        	}
        	else {
        		if (time<WORK_HOUR) {
        			holder.totalTime.setText("半天");
        		}
        		else {
        			holder.totalTime.setText(
        					time/WORK_HOUR + "天" + (time%WORK_HOUR==0?"":"半"));
        		}
        	}
		}
        // Status 0 names the leader whose stage the application is in, 1 shows a fixed approved
        // text, and 2 names the leader who refused. Other values leave the badge and status text
        // unchanged.
        switch (mApplies.get(position).getAction_active())
        {
        case 0:
            holder.btnStatus.setBackgroundResource(R.drawable.round_corner_blue_bg);
            holder.btnStatus.setText("处理中");
            holder.status.setText("进入" + mApplies.get(position).getLeader()
                    + "审批阶段");

            break;
        case 1:
            holder.btnStatus.setBackgroundResource(R.drawable.round_corner_green_bg);
            holder.btnStatus.setText("已通过");
            
            holder.status.setText("已审批通过");
            break;
        case 2:
            holder.btnStatus.setBackgroundResource(R.drawable.round_corner_orange_bg);
            holder.btnStatus.setText("已拒绝");
            
            holder.status.setText(mApplies.get(position).getLeader() + "拒绝了该申请");
            break;
        default:
            break;
        }
        
        // A null content shows as "null" through the string concatenation.
        holder.remark.setText("" + mApplies.get(position).getContent());
        
        // Same rule as ExtraWorkListViewAdapter: the label shows only for type 1 with a non-null
        // add_date, trimmed to whole minutes, that compares as exactly 1 against the start time.
        // Every other path hides it, which also resets recycled rows.
        if (mApplies.get(position).getAction_type_id()==1) {
            if (mApplies.get(position).getAdd_date() != null) {
                DateTime temp = new DateTime(mApplies.get(position).getAdd_date());
                DateTime addDateTime = new DateTime(temp.getYear(), temp.getMonth(), temp.getDay(), temp.getHour(), 
                		temp.getMinute(), 0, 0);
                DateTime startDateTime = CalendarHelper.convertTimeMillisToDateTime(mApplies.get(position).getAction_start_time());
                if (addDateTime.compareTo(startDateTime) == 1) {
                	holder.txtAfter.setVisibility(View.VISIBLE);
                }
                else {
                	holder.txtAfter.setVisibility(View.GONE);
                }
            }
            else {
            	holder.txtAfter.setVisibility(View.GONE);
            }
        }
        else {
        	holder.txtAfter.setVisibility(View.GONE);
        }

        return convertview;
    }
    
    /**
     * Writes non-null messages to the info log under TAG, and a null message is dropped.
     */
    void debug(String msg) {
        if (msg != null) {
            Log.i(TAG, msg);
               
        }
    }

    /**
     * One-method callback type taken by the constructor.
     */
    public interface SubmitCallBack
    {
        void onRefresh();                           // 刷新数据
    }
}
