/*
 * Adapter for a list of already-handled applications. Each row shows the member, a type label, a
 * time range, a duration in days and hours, the approval status, the remark and the
 * late-application marker. Rows are recycled through a Holder kept as the view tag, so getView
 * sets every field again on each call. Times arrive in seconds and are multiplied by 1000 before
 * formatting. The duration is converted from hours using an 8-hour working day, and its wording
 * depends on the leave unit.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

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
import cn.com.pelrovio.projectk.act.clocking.ApprovalDialog;
import cn.com.pelrovio.projectk.domain.ClockingApply;
import cn.com.pelrovio.projectk.pubv.clender.CalendarHelper;
import cn.com.pelrovio.projectk.util.DateTools;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class HaveBeenApprovalListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ClockingApply> mApplies;
	private static final String TAG = "zj";
	private static final boolean DEBUG = true;
	private ApprovalDialog mApprovalDialog;
	
	/**
	 * Uses the strftime-style pattern that android.text.format.Time.format expects. MMdd below is
	 * a pattern of the other style and is passed to DateTools.
	 */
	private final String MMddHHmm = "%m-%d %H:%M";
	private final String MMdd = "MM-dd";
	private final int WORK_HOUR = 8;
	
	public interface SubmitCallBack{
		public void onRefresh();
	}

	/**
	 * Keeps the caller's list by reference. getCount and getItem read it live, so it must be
	 * non-null.
	 */
	public HaveBeenApprovalListAdapter(Context context, ArrayList<ClockingApply> array, SubmitCallBack callBack) {
		this.mContext = context;
		this.mApplies = array;
	}

	@Override
	public int getCount() {
		return mApplies.size();
	}

	@Override
	public Object getItem(int position) {
		return mApplies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		// First use of a row: inflate it, look up its children once and store them in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.have_been_approval_list_item, null);
			holder = new Holder();
			holder.memberName = (TextView) convertView
					.findViewById(R.id.have_been_list_item_member);
			holder.typeName = (TextView) convertView
					.findViewById(R.id.have_been_list_item_type);
			
			holder.txtAfter = (TextView) convertView.findViewById(R.id.have_been_list_item_apply_after);
			holder.startTime = (TextView) convertView
					.findViewById(R.id.have_been_list_item_starttime);
			
			holder.totalTime = (TextView) convertView
					.findViewById(R.id.have_been_list_item_totaltime);
			holder.totalTimeWrapper = convertView.findViewById(R.id.have_been_list_item_totaltime_wrapper);
			holder.status = (TextView) convertView
					.findViewById(R.id.have_been_list_item_status);
			holder.btnStatus = (Button) convertView
					.findViewById(R.id.have_been_list_item_status_right);
			holder.remark = (TextView) convertView
					.findViewById(R.id.have_been_list_item_remark);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.memberName.setText(""+mApplies.get(position).getMember_name());
		// Only type ids 1, 2, 3 and 5 get a label. Other ids show none.
		if(mApplies.get(position).getAction_type_id() == 1){
			holder.typeName.setText("请假(" +mApplies.get(position).getType_name()+ ")");
		}else if(mApplies.get(position).getAction_type_id() == 2){
			holder.typeName.setText("加班(" + mApplies.get(position).getType_name() + ")");
		}else if(mApplies.get(position).getAction_type_id() == 3){
			holder.typeName.setText("补卡(" +mApplies.get(position).getType_name()+ ")");
		}else if(mApplies.get(position).getAction_type_id() == 5){
			holder.typeName.setText("外勤");
		}else{
			holder.typeName.setText("");
		}
		
		//补卡条目只显示日期
		if (mApplies.get(position).getAction_type_id() == 3) {
			// Type 3 shows only the start date as month-day and hides the duration wrapper.
			holder.totalTimeWrapper.setVisibility(View.GONE);
			holder.startTime.setText(""+DateTools.getFormatDate(mApplies.get(position).getAction_start_time()*1000L, MMdd));
		}else{
			
			long start = mApplies.get(position).getAction_start_time();
			long end = mApplies.get(position).getAction_end_time();
			// One Time instance is reused for both ends and formatted in the device's default time
			// zone. set expects milliseconds, hence the multiplication by 1000.
			Time time = new Time();
			time.set(start * 1000);
			String startStr = time.format(MMddHHmm);
			time.set(end * 1000);
			String endStr = time.format(MMddHHmm);
			holder.startTime.setText(startStr + "至" + endStr);
			// Type 5 hides the duration wrapper, although its text is still computed below.
			if(mApplies.get(position).getAction_type_id() == 5){
				holder.totalTimeWrapper.setVisibility(View.GONE);
			}else {
				holder.totalTimeWrapper.setVisibility(View.VISIBLE);
			}
			
			int hours = Integer.valueOf(mApplies.get(position).getAction_run_time());
			// Leave unit 1 groups hours into 8-hour days plus leftover hours. For example, 20
			// gives 2 days and 4 hours, 16 gives "2天", and 5 gives "5小时".
			if(mApplies.get(position).getLeave_unit() == 1){
				if(hours >= WORK_HOUR){
					holder.totalTime.setText(""+(hours/WORK_HOUR)+"天" + ((hours%WORK_HOUR)==0?"":""+(hours%WORK_HOUR)+"小时"));
				}else{
					holder.totalTime.setText(hours + "小时");
				}
			}else{
				// Any other unit rounds to half days. Fewer than 8 hours, including 0, reads "半天".
				// Otherwise it shows whole days plus "半" if a remainder exists, so 12 gives "1天半"
				// and 16 gives "2天".
				if(hours < WORK_HOUR){
					holder.totalTime.setText("半天");
				}else{
					holder.totalTime.setText(""+(hours/WORK_HOUR)+"天" + ((hours%WORK_HOUR)==0?"":"半"));
				}
			}
		}
		// Status codes 0 to 2 set the badge colour, badge text and status line. Other codes fall
		// to default, which leaves whatever a recycled row showed.
		switch (mApplies.get(position).getAction_active()) {
		case 0:
			holder.btnStatus.setBackgroundResource(R.drawable.round_corner_blue_bg);
			holder.btnStatus.setText("处理中");
			holder.status.setText("进入"+mApplies.get(position).getLeader()+"审批阶段");
			break;
		case 1:
			holder.btnStatus.setBackgroundResource(R.drawable.round_corner_green_bg);
			holder.btnStatus.setText("已通过");
			holder.status.setText("已审批通过");
			break;
		case 2:
			holder.btnStatus.setBackgroundResource(R.drawable.round_corner_orange_bg);
			holder.btnStatus.setText("已拒绝");
			holder.status.setText(""+mApplies.get(position).getLeader()+"拒绝了该申请");
			break;
		default:
			break;
		}
		holder.remark.setText("" +mApplies.get(position).getContent());
        // For leave entries only, the submission time is cut to the minute and compared with the
        // start. A strictly later submission shows the marker, and every other case hides it.
        if (mApplies.get(position).getAction_type_id() == 1 && mApplies.get(position).getAdd_date() != null) {

            DateTime temp = new DateTime(mApplies.get(position).getAdd_date());
            DateTime addDateTime = new DateTime(temp.getYear(), temp.getMonth(), temp.getDay(), temp.getHour(), temp.getMinute(), 0, 0);

            DateTime startDateTime = CalendarHelper.convertTimeMillisToDateTime(mApplies.get(position).getAction_start_time());

            if (addDateTime.compareTo(startDateTime) == 1) {
			    holder.txtAfter.setVisibility(View.VISIBLE);
			} else {
				holder.txtAfter.setVisibility(View.GONE);
			}
		} else {
			holder.txtAfter.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Logs to the "zj" tag and skips null messages.
	 */
	void debug(String message) {
		if (message != null) {
			Log.i(TAG, message);
		}
	}

	/**
	 * Child views cached per inflated row, reached through the row's tag.
	 */
	class Holder {
		TextView memberName;
		TextView typeName;
		TextView txtAfter;
		TextView startTime;
		TextView totalTime;
		TextView status;
		TextView remark;
		Button btnStatus;
		View statusWrapper;
		View totalTimeWrapper;
	}

}
