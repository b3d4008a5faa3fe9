/*
 * Builds the rows of a list of attendance applications that wait for the current user's approval.
 * Each row shows one ClockingApply: a type label, the requested time span, a total duration in
 * days, hours or half days, the earlier approver, the stated reason, and for leave a marker
 * showing that it was filed after its start. The agree and processing buttons post status 1 or 2
 * to the audit endpoint through submit, while the deny button opens an ApprovalDialog. Both paths
 * end in SubmitCallBack.onRefresh, so the owner can reload the shared mApplies list.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.ClockingApply;
import cn.com.pelrovio.projectk.pubv.clender.CalendarHelper;
import cn.com.pelrovio.projectk.util.DateTools;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitMeApprovalListAdapter extends BaseAdapter {

	/**
	 * debug writes to this tag only while DEBUG is true.
	 */
	private static final String TAG = "zj";
	private static final boolean DEBUG = true;
	private ApprovalDialog mApprovalDialog;
	private Context mContext;
	private ArrayList<ClockingApply> mApplies;
	private SubmitCallBack submitCallBack;
	private AQuery mAQuery;
	private final String MMddHHmm = "MM-dd HH:mm";
    private final String MMdd = "MM-dd";
    /**
     * Hours per working day, used to turn action_run_time hours into days.
     */
    private final int WORK_HOUR = 8;

	/**
	 * The list is stored by reference, so rows always reflect the caller's current list.
	 */
	public WaitMeApprovalListAdapter(Context context, ArrayList<ClockingApply> applies, SubmitCallBack submitCallBack) {
		mContext = context;
		mApplies = applies;
		this.submitCallBack = submitCallBack;
		mAQuery = new AQuery(mContext);
	}
	
	/**
	 * confirmCallBack reads submitCallBack when it fires, so a callback set here also serves
	 * dialogs that are already open.
	 */
	public void setSubmitCallBack(SubmitCallBack submitCallBack){
		this.submitCallBack = submitCallBack;
	}

	@Override
	public int getCount() {
		return mApplies.size();
	}

	@Override
	public Object getItem(final int position) {
		return mApplies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View-holder pattern: child views are found once per inflated row and then reused from
		// the tag.
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wait_me_approval_list_item, null);
			holder = new Holder();
			holder.memberName = (TextView) convertView.findViewById(R.id.wait_me_list_item_member);
			holder.typeName = (TextView) convertView.findViewById(R.id.wait_me_list_item_type);
			holder.txtAfter = (TextView) convertView.findViewById(R.id.wait_me_list_item_apply_after);
			holder.startTime = (TextView) convertView.findViewById(R.id.wait_me_list_item_starttime);
			holder.totalTime = (TextView) convertView.findViewById(R.id.wait_me_list_item_totaltime);
			holder.status = (TextView) convertView.findViewById(R.id.wait_me_list_item_status);
			holder.remark = (TextView) convertView.findViewById(R.id.wait_me_list_item_remark);
			holder.agree = (Button) convertView.findViewById(R.id.approval_agree);
			holder.processing = (Button) convertView.findViewById(R.id.approval_processing);
			holder.denied = (Button) convertView.findViewById(R.id.approval_denied);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.memberName.setText(mApplies.get(position).getMember_name());
		// Type ids: 1 leave and 2 overtime include the sub-type name, 5 is field work and 4 is a
		// business trip; 3 is handled below.
		if (mApplies.get(position).getAction_type_id() == 1) {
			holder.typeName.setText("申请类型:请假(" + mApplies.get(position).getType_name() + ")");
		} else if (mApplies.get(position).getAction_type_id() == 2) {
			holder.typeName.setText("申请类型:加班(" + mApplies.get(position).getType_name() + ")");
		} else if (mApplies.get(position).getAction_type_id() == 5) {
			holder.typeName.setText("申请类型:外勤");
		} else if (mApplies.get(position).getAction_type_id() == 4) {
			holder.typeName.setText("申请类型:出差");
		}
		
		// A punch correction has a single day, so only the start date is shown and the total is
		// hidden; times are in seconds, hence the multiplication by 1000.
		if (mApplies.get(position).getAction_type_id() == 3) {
			holder.typeName.setText("申请类型:补卡(" + mApplies.get(position).getType_name() + ")");
			holder.startTime
			.setText("考勤时间:" + DateTools.getFormatDate(mApplies.get(position).getAction_start_time() * 1000L, MMdd));
			holder.totalTime.setVisibility(View.GONE);
		} else {
			holder.startTime
			.setText("申请时间:" + DateTools.getFormatDate(mApplies.get(position).getAction_start_time()
					* 1000L, MMddHHmm)
					+ "至"
					+ DateTools.getFormatDate(mApplies.get(position).getAction_end_time() * 1000L, MMddHHmm));
			if (mApplies.get(position).getAction_type_id() == 5) {
                // Field work hides the total even though the value is still computed below.
                holder.totalTime.setVisibility(View.GONE);
            } else {
                holder.totalTime.setVisibility(View.VISIBLE);
            }
			// action_run_time must be integer text in hours; Integer.valueOf throws on anything
			// else.
			int time = Integer.valueOf(mApplies.get(position)
					.getAction_run_time());
			// Unit 1 counts hours: for example 19 gives 19/8 = 2 days and 19%8 = 3, shown as 2
			// days 3 hours; 16 gives 2 days; 5 gives 5 hours.
			if(mApplies.get(position).getLeave_unit() == 1){
				if (time >= WORK_HOUR) {
		            holder.totalTime.setText("总计时间:" + time/WORK_HOUR +	"天" + (time%WORK_HOUR == 0?"":(time%WORK_HOUR+"小时")));
		        } else {
		            holder.totalTime.setText("总计时间:" + time + "小时");
		        }
			}else{
				// In other units the rest is shown as a half: 5 gives half a day, 12 gives 1 day
				// plus half, and 16 gives 2 days.
				if (time < WORK_HOUR) {
		            holder.totalTime.setText("总计时间:"+"半天");
		        } else {
		        	holder.totalTime.setText("总计时间:"+ time/WORK_HOUR + "天" +(time%WORK_HOUR == 0?"":"半"));
		        }
			}
		}
		// An empty or null earlier approver hides the approval-chain line.
		if (mApplies.get(position).getPass_leader() == null || "".equals(mApplies.get(position).getPass_leader())) {
			holder.status.setVisibility(View.GONE);
		} else {
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("审核流程:" + mApplies.get(position).getPass_leader() + "通过了该申请");
		}
		holder.remark.setText("申请理由:" + mApplies.get(position).getContent());
		// Listeners are set again on every bind because rows are recycled; each one captures the
		// final position of its current bind.
		holder.agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(1, mApplies.get(position));
			}
		});
		holder.processing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(2, mApplies.get(position));
			}
		});
		holder.denied.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Denial does not call submit directly; the dialog receives confirmCallBack so it
				// can trigger a refresh itself.
				ApprovalDialog approvalDialog = new ApprovalDialog(mContext, mApplies.get(position), confirmCallBack);
				approvalDialog.setConfirmCallBack(confirmCallBack);
				approvalDialog.show();
			}
		});
		
		// The late-filing marker applies only to leave that has an add date; every other row hides
		// it.
		if(mApplies.get(position).getAction_type_id() ==  1 && mApplies.get(position).getAdd_date() != null){
			DateTime temp = new DateTime(mApplies.get(position).getAdd_date());
			// Seconds and nanoseconds are zeroed so that the comparison works at minute precision.
			DateTime addDateTime = new DateTime(temp.getYear(), temp.getMonth(), temp.getDay(), temp.getHour(),
					temp.getMinute(), 0, 0);
			DateTime startDateTime = CalendarHelper.convertTimeMillisToDateTime(mApplies.get(position).getAction_start_time());
			// Only a result of exactly 1, meaning the add time is later than the start, shows the
			// marker.
			if (addDateTime.compareTo(startDateTime) == 1) {
				holder.txtAfter.setVisibility(View.VISIBLE);
			} else {
				holder.txtAfter.setVisibility(View.GONE);
			}
		}else{
			holder.txtAfter.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Forwards the dialog's refresh to the owner's SubmitCallBack, if one is set.
	 */
	ApprovalDialog.ConfirmCallBack confirmCallBack = new ApprovalDialog.ConfirmCallBack() {

		@Override
		public void refresh() {
			debug("adapter refresh");
				if (submitCallBack != null) {
					debug("submitCallBack != null onrefresh");
					submitCallBack.onRefresh();
				}
		}
	};

	/**
	 * status is 1 for agree or 2 for processing; the progress dialog opened here is closed first
	 * in the reply callback.
	 */
	private void submit(int status, ClockingApply clockingApply) {
		ProgressBar_util.startProgressDialog(mContext);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(mContext));
		params.put("action_id", clockingApply.getAction_id());
		params.put("status", status);
		params.put("source", "3");
		String url = "https://www.attendance-api.example//api/attendence/leave/audit_do";
		mAQuery.ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				ProgressBar_util.stopProgressDialog();
				debug("url = "+url);
				debug("status = "+status.getCode());
				debug("object = "+json);
				// Any HTTP code other than 200 shows only the busy toast, with no refresh.
				if (status.getCode() != 200) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG)
							.show();
				} else {
					try {
						// A null or empty body ends the call without any message.
						if (json != null && !json.equals("")) {
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(json);
							} catch (JSONException e) {
								// retry without the leading character
								jsonObject = new JSONObject(json.substring(1));
							}
							if (jsonObject.getString("code") != null || !"".equals(jsonObject.getString("code"))) {
								// Code "0" means success: a toast is shown and the owner reloads;
								// any other code goes to ShowServiceMessage.
								if (jsonObject.getString("code").equals("0")) {
									Toast.makeText(mContext, "操作成功", Toast.LENGTH_LONG).show();
									if (submitCallBack != null) {
										submitCallBack.onRefresh();
									}
								} else {
									ShowServiceMessage.Show(mContext, jsonObject.getString("code"));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Implemented by the list's owner so that it reloads the applications after a decision.
	 */
	public static interface SubmitCallBack {
		void onRefresh();
	}

	class Holder {
		TextView memberName;
		TextView typeName;
		TextView txtAfter;
		TextView startTime;
		TextView totalTime;
		TextView status;
		TextView remark;
		Button agree;
		Button processing;
		Button denied;
	}

	private interface WaitMeApprovalListRefresh {
		void onRefresh();
	}

	private WaitMeApprovalListRefresh waitMeApprovalListRefresh;

	public void setWaitMeApprovalListRefresh(WaitMeApprovalListRefresh waitMeApprovalListRefresh) {
		this.waitMeApprovalListRefresh = waitMeApprovalListRefresh;
	}

	/**
	 * Null messages are skipped, as well as everything while DEBUG is false.
	 */
	void debug(String msg) {
        if (DEBUG) {
            if (msg != null) {
            	Log.i(TAG, msg);
            }
        }
    }

}
