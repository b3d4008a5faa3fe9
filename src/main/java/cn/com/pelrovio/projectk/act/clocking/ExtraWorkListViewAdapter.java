/*
 * Binds a list of ClockingApply records to rows of the extra_work_list_item2 layout for a
 * ListView. getView inflates a row once, caches its child views in a Holder stored as the view
 * tag, and rewrites every field from the record at that position on each call, so recycled rows
 * show the current record. The list is held by reference, and changes to it appear on the next
 * getView after the caller notifies the adapter.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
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

public class ExtraWorkListViewAdapter extends BaseAdapter
{
    /**
     * Must be non-null before the ListView asks for a count, since getCount calls size on it
     * directly.
     */
    private ArrayList<ClockingApply> mApplies;
    private Context                  mContext;
    /**
     * Pattern passed to DateTools.getFormatDate for both ends of the applied period, giving text
     * such as "03-15 09:30".
     */
    private final String             MMddHHmm = "MM-dd HH:mm";
    private final int                WORK_HOUR  = 8;
    /**
     * Stays zero unless the three-argument constructor sets it.
     */
    private int mFlag;

    /**
     * Only swaps the reference; the ListView redraws once the caller invokes notifyDataSetChanged.
     */
    public void setmClockings(ArrayList<ClockingApply> clockings)
    {
        mApplies = clockings;
    }

    public ArrayList<ClockingApply> getmClockings()
    {
        return this.mApplies;
    }

    public ExtraWorkListViewAdapter(Context context,
            ArrayList<ClockingApply> applies)
    {
        mContext = context;
        mApplies = applies;
    }
    
    public ExtraWorkListViewAdapter(Context context,
            ArrayList<ClockingApply> applies,int flag)
    {
        mContext = context;
        mApplies = applies;
        mFlag = flag;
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
        TextView     txtStart;
        TextView     txtType;
        Button       txtStatus;
        TextView     txtTotal;
        TextView     txtReason;
        TextView     txtRemark;
        TextView     txtStatusDetail;
        TextView     txtAfter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder = null;

        // Inflated with a null parent, so the layout_* attributes on the XML root are not applied
        // against the ListView.
        if (convertView == null)
        {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.extra_work_list_item2, null);
            convertView.setTag(holder);
            holder.txtStatus = (Button) convertView.findViewById(R.id.extra_work_list_item_status);
            holder.txtStatusDetail = (TextView) convertView.findViewById(R.id.extra_work_list_item_status_detail);
            holder.txtStart = (TextView) convertView
                    .findViewById(R.id.extra_work_list_item_starttime);
            holder.txtTotal = (TextView) convertView
                    .findViewById(R.id.extra_work_list_item_total_time);
            holder.txtType = (TextView) convertView
                    .findViewById(R.id.extra_work_list_item_type);
            holder.txtAfter = (TextView) convertView
                    .findViewById(R.id.extra_work_list_item_apply_after);
            holder.txtReason = (TextView) convertView
                    .findViewById(R.id.extra_work_list_item_reason);
            holder.txtRemark = (TextView) convertView
                    .findViewById(R.id.extra_work_list_item_remark);
        }
        else
            holder = (Holder) convertView.getTag();
        ClockingApply apply = (ClockingApply) getItem(position);

        // Start and end times are held in seconds. The L suffix keeps the multiplication in long,
        // so 1700000000 becomes 1700000000000 ms instead of overflowing int.
        holder.txtStart.setText("申请时间:"
                + DateTools.getFormatDate(
                		apply.getAction_start_time()*1000L, MMddHHmm)+"至"
                + DateTools.getFormatDate(
                		apply.getAction_end_time()*1000L, MMddHHmm));
        holder.txtTotal.setText("总计时间:"
                + apply.getAction_run_time()+"小时");
        // Type id 5 gets a fixed label and no total line, while every other type shows its
        // type_name and the total. Both branches set visibility because a recycled row may carry
        // the opposite state.
        if (apply.getAction_type_id()==5) {
            holder.txtType.setText("外勤申请");
            holder.txtTotal.setVisibility(View.GONE);
        }
        else {
            holder.txtType.setText(apply.getType_name());
            holder.txtTotal.setVisibility(View.VISIBLE);
        }
        // Only type id 1 can show the after-the-fact label. add_date is cut to whole minutes, with
        // seconds and nanoseconds zeroed, and the label shows only when it compares as exactly 1
        // against the start time from CalendarHelper. Every other path hides the label.
        if (apply.getAction_type_id()==1) {
            if (apply.getAdd_date() != null) {
                DateTime temp = new DateTime(apply.getAdd_date());
                DateTime addDateTime = new DateTime(temp.getYear(), temp.getMonth(), temp.getDay(), temp.getHour(), temp.getMinute(), 0, 0);
                DateTime startDateTime = CalendarHelper.convertTimeMillisToDateTime(apply.getAction_start_time());
                if (addDateTime.compareTo(startDateTime)==1) {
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
        
		// Active values 0, 1 and 2 set the badge background, badge text and detail line. Any other
		// value leaves the badge and the detail line as they were.
		switch (apply.getActive())
		{
		case 0:
			holder.txtStatus.setBackgroundResource(R.drawable.button_blue_corner_xml);
			holder.txtStatus.setText("审核中");
			holder.txtStatusDetail.setText("申请状态:进入"+apply.getLeader()+"审核阶段");
			break;
		case 1:
			holder.txtStatus.setBackgroundResource(R.drawable.botton_tongyi);
			holder.txtStatus.setText("已通过");
			holder.txtStatusDetail.setText("申请状态:"+apply.getPass_leader()+"通过了你的申请");
			break;
		case 2:
			holder.txtStatus.setBackgroundResource(R.drawable.botton_jujue);
			holder.txtStatus.setText("未通过");
			holder.txtStatusDetail.setText("申请状态:"+apply.getLeader()+"拒绝了你的申请");
			break;
		default:
			break;
		}
        
		
        // The line prefixed as a refusal reason appears only when action_content is non-null and
        // non-empty.
        if (apply.getAction_content()==null ||apply.getAction_content().equals("")) {
            holder.txtReason.setVisibility(View.GONE);
        }
        else {
            holder.txtReason.setVisibility(View.VISIBLE);
            holder.txtReason.setText("拒绝理由:"+apply.getAction_content());
        }
        
        // String concatenation turns a null content into the text "null".
        holder.txtRemark.setText("备注理由:" + apply.getContent());

        return convertView;
    }
}
