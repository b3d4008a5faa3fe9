/*
 * Renders a list of ClockingApply records as rows of the extra_work_list_item2 layout. Each
 * inflated row keeps a Holder as its tag, so child views are looked up once and reused when the
 * list recycles the row. getView fills each row in this order: time range, total hours, type, the
 * late-application marker, a status badge picked by the active code, an optional rejection reason,
 * and the remark. The adapter holds the caller's list by reference and reads it on every call.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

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

public class ExtraWorkListViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ClockingApply> mApplies;
	private int mFlag;
	private final String MMddHHmm = "MM-dd HH:mm";
	private final int WORK_HOUR = 8;
	public ExtraWorkListViewAdapter(Context context,
			ArrayList<ClockingApply> applies) {
		super();
		this.mContext = context;
		this.mApplies = applies;
	}

	public ExtraWorkListViewAdapter(Context context,
			ArrayList<ClockingApply> applies, int flag) {
		super();
		this.mContext = context;
		this.mApplies = applies;
		this.mFlag = flag;
	}

	/**
	 * Only swaps the list reference. Nothing here calls notifyDataSetChanged, so the caller must
	 * do that before the visible rows change.
	 */
	public void setmClockings(ArrayList<ClockingApply> applies) {
		this.mApplies = applies;
	}
	public ArrayList<ClockingApply> getmClockings() {
		return mApplies;
	}
	@Override
	public int getCount() {
		// The list must be non-null. Either constructor can store null, and this call would then
		// throw a NullPointerException.
		return mApplies.size();
	}

	@Override
	public Object getItem(int position) {
		return mApplies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A null convertView means a fresh row to inflate and wire up. Otherwise the recycled
		// row's Holder is reused, and every field below must be set again.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.extra_work_list_item2, null);
			convertView.setTag(holder);
			holder.txtStatus = (Button) convertView
					.findViewById(R.id.extra_work_list_item_status);
			holder.txtStatusDetail = (TextView) convertView
					.findViewById(R.id.extra_work_list_item_status_detail);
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
		} else {
			holder = (Holder) convertView.getTag();
		}

		ClockingApply apply = (ClockingApply) getItem(position);
		// Start and end are stored in seconds. The long literal 1000L keeps the product in long
		// arithmetic, so 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow.
		holder.txtStart.setText("申请时间:"
				+ DateTools.getFormatDate(apply.getAction_start_time() * 1000L,
						MMddHHmm)
				+ "至"
				+ DateTools.getFormatDate(apply.getAction_end_time() * 1000L,
						MMddHHmm));
		holder.txtTotal.setText("总计时间:"
				+ apply.getAction_run_time() + "小时");
		// Type id 5 gets a fixed label and hides the total hours. Visibility is set in both
		// branches because a recycled row may carry the other state.
		if (apply.getAction_type_id() == 5) {
			holder.txtType.setText("外勤申请");
			holder.txtTotal.setVisibility(View.GONE);
		} else {
			holder.txtType.setText(apply.getType_name());
			holder.txtTotal.setVisibility(View.VISIBLE);
		}

		//请假条目 提交时间晚于开始时间时显示补申请标记
        if (apply.getAction_type_id() == 1 && apply.getAdd_date() != null) {

            DateTime temp = new DateTime(apply.getAdd_date());
            // Seconds and nanoseconds are zeroed so the check compares to the minute. A submission
            // in the same minute as the start counts as not late.
            DateTime addDateTime = new DateTime(temp.getYear(), temp.getMonth(), temp.getDay(), temp.getHour(), temp.getMinute(), 0, 0);

            DateTime startDateTime = CalendarHelper.convertTimeMillisToDateTime(apply.getAction_start_time());

            if (addDateTime.compareTo(startDateTime) == 1) {
			    holder.txtAfter.setVisibility(View.VISIBLE);
			} else {
				holder.txtAfter.setVisibility(View.GONE);
			}
		} else {
			holder.txtAfter.setVisibility(View.GONE);
		}

		// Active codes 0, 1 and 2 each set a background, a badge label and a detail line. Any
		// other value leaves both views as they were on a recycled row.
		switch(apply.getActive()){
			case 0:
				holder.txtStatus.setBackgroundResource(R.drawable.button_blue_corner_xml);
				holder.txtStatus.setText("审核中");
				holder.txtStatusDetail.setText("申请状态:进入" + apply.getLeader() + "审核阶段");
				break;
			case 1:
				holder.txtStatus.setBackgroundResource(R.drawable.botton_tongyi);
				holder.txtStatus.setText("已通过");
				holder.txtStatusDetail.setText("申请状态:" + apply.getPass_leader() + "通过了你的申请");
				break;
			case 2:
				holder.txtStatus.setBackgroundResource(R.drawable.botton_jujue);
				holder.txtStatus.setText("未通过");
				holder.txtStatusDetail.setText("申请状态:" + apply.getLeader() + "拒绝了你的申请");
				break;
		}
		
		// Both null and empty text hide the reason line, so no bare label is shown.
		if(apply.getAction_content() == null || apply.getAction_content().equals("")){
			holder.txtReason.setVisibility(View.GONE);
		}else{
			holder.txtReason.setVisibility(View.VISIBLE);
			holder.txtReason.setText("拒绝理由:" + apply.getAction_content());
		}
		holder.txtRemark.setText("备注理由:" + apply.getContent());


		return convertView;
	}
	/**
	 * Caches the child views found once per inflated row. It is stored as that row's tag.
	 */
	class Holder {

		TextView txtType;
		TextView txtAfter;
		TextView txtStart;
		TextView txtTotal;
		TextView txtReason;
		TextView txtRemark;
		Button txtStatus;
		TextView txtStatusDetail;
	}

}
