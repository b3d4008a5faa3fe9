/*
 * Shows one schedule event, which arrives in the launching Intent as the Serializable extra
 * "event": its title, alarm time, shared members, and start and end lines formatted in the user's
 * chosen time zone. onCreate runs initVariable, initView, initData and initListener in that order,
 * because each step uses fields or views set by the step before. The back button closes the
 * screen. The trash button asks for confirmation, then deletes the event on the server, in the
 * local database and in AlarmManager. The edit button hands the event's fields to
 * EditEventActivity. Both the edit and the delete controls are hidden for events that are not
 * editable.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.legwork.BusProvider;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lidroid.xutils.exception.DbException;
import com.squareup.otto.Produce;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity2 extends Activity implements OnClickListener {
	private static final String TAG = "EventDetailActivity";
	private static final boolean DEBUG = true;
	private Event mEvent;
	private TextView mTxtTitle;
	private TextView mTxtStartTime;
	private TextView mTxtEndTime;
	private Button mBtnEditEvent;
	private String mTimeZone;
	private View mShareView;
	private TextView mTxtShare;
	private TextView mTxtAlarmTime;
	private AQuery mAQuery;
	private ImageButton mBtnDelete;
	private ImageButton mBtnBack;
	private TextView mTxtHeadTitle;
	private BaseApplication mApplication;
	private ProgressDialog mProgressDialog;
	/**
	 * This formatter is used outside the block in initData that swaps the default zone, so the
	 * alarm time is shown in the device's default time zone.
	 */
	private SimpleDateFormat yyyyMMddHHmm=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_detail_layout2);
		Bundle bundle=getIntent().getExtras();
		// Without extras nothing is initialized, so no text is filled in and no click listener is
		// attached.
		if (bundle!=null) {
			mEvent = (Event) bundle.getSerializable("event");
			initVariable();
			initView();
			initData();
			initListener();
		}
	
		
	}

	

	private void initListener() {
		mBtnDelete.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnEditEvent.setOnClickListener(this);
	}

	private void initVariable() {
		mApplication=(BaseApplication) getApplication();
		// Holds a time zone ID that initData applies as the JVM default only while it formats the
		// start and end times.
		mTimeZone = Utils.getTimeZone(this, null);
		mAQuery= new AQuery(this);
		mBtnDelete=(ImageButton)findViewById(R.id.title_right);
		mBtnBack=(ImageButton)findViewById(R.id.title_left);
		mTxtHeadTitle=(TextView)findViewById(R.id.title_text);
	}

	private void initData() {
		mTxtHeadTitle.setText("日程详情");
		mBtnDelete.setImageResource(R.drawable.ic_menu_trash_holo_dark);
		mTxtTitle.setText(mEvent.title);
		// Zero means there is no alarm, and the alarm TextView then keeps whatever text the layout
		// gives it.
		if (mEvent.alarm_millis!=0) {
			Date date=new Date(mEvent.alarm_millis);
			mTxtAlarmTime.setText(yyyyMMddHHmm.format(date));
		}
		
		// Each comma-separated entry must contain a '|' with text after it, because index 1 of the
		// split is read. For example, "id1|nameA,id2|nameB" displays as "nameA,nameB", while an
		// entry without '|' throws.
		if(mEvent.share_member_ids!=null&&!"".equals(mEvent.share_member_ids)){
			String[] memberArray;
			if(mEvent.share_member_ids.contains(",")){
				memberArray=mEvent.share_member_ids.split(",");
			}else{
				memberArray=new String[]{mEvent.share_member_ids};
			}
			StringBuilder memberSB=new StringBuilder();
			for (int i = 0; i < memberArray.length; i++) {
				memberSB.append(memberArray[i].split("\\|")[1]);
				if (i<memberArray.length-1) {
					memberSB.append(",");
				}
				
			}
			mTxtShare.setText(memberSB.toString());
			mShareView.setVisibility(View.VISIBLE);
		}else {
			mShareView.setVisibility(View.GONE);
		}
		int flags;
		// The date flags give an abbreviated weekday and month. The time flags give a clock time
		// that follows the device's 12/24-hour setting.
		flags=DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_MONTH;
        int flagsTime=DateUtils.FORMAT_SHOW_TIME;
        flagsTime |= DateUtils.FORMAT_CAP_NOON_MIDNIGHT;	  
        if (DateFormat.is24HourFormat(this)) 
        {
            flagsTime |= DateUtils.FORMAT_24HOUR;
        }
        // DateUtils formats in the JVM default zone, so the default is switched to mTimeZone while
        // the four strings are built, and setDefault(null) then restores the original default.
        // Holding the TimeZone class lock keeps other code that takes the same lock from seeing
        // the swapped zone.
        synchronized (TimeZone.class)
        {
            TimeZone.setDefault(TimeZone.getTimeZone(mTimeZone));
	        String startDateString=DateUtils.formatDateTime(this, mEvent.startMillis, flags);
			String endDateString=DateUtils.formatDateTime(this, mEvent.endMillis, flags);
			
			String startTimeString=DateUtils.formatDateTime(this, mEvent.startMillis, flagsTime);
			String endTimeString=DateUtils.formatDateTime(this, mEvent.endMillis, flagsTime);
			// Timed events join date and time with ", " when both ends fall on the same formatted
			// date, and with a space otherwise. All-day events show the date followed by a fixed
			// all-day label instead of a time.
			if (!mEvent.allDay) {
				if (startDateString.equals(endDateString)) {
					mTxtStartTime.setText(startDateString+", "+startTimeString);
					mTxtEndTime.setText(endDateString+", "+endTimeString);
				}else {
					mTxtStartTime.setText(startDateString+" "+startTimeString);
					mTxtEndTime.setText(endDateString+" "+endTimeString);
				}
			}else {
				if (startDateString.equals(endDateString)) {
					mTxtStartTime.setText(startDateString+", "+"全天");
					mTxtEndTime.setText(endDateString+", "+"全天");
				}else {
					mTxtStartTime.setText(startDateString+", "+"全天");
					mTxtEndTime.setText(endDateString+", "+"全天");
				}
			}
			 TimeZone.setDefault(null);
		}
	}

	private void initView() {
		mTxtTitle=(TextView)findViewById(R.id.event_detail_txt_title);
		mTxtStartTime=(TextView)findViewById(R.id.event_starttime_value);
		mTxtEndTime=(TextView)findViewById(R.id.event_endtime_value);
		mBtnEditEvent=(Button)findViewById(R.id.event_detail_btn_editevent);
		mShareView=findViewById(R.id.event_detail_share_wrapper);
		mTxtShare=(TextView)findViewById(R.id.event_detail_txt_share);
		mTxtAlarmTime = (TextView) findViewById(R.id.event_alarm_value);
		// mBtnDelete is found in initVariable, so initVariable must already have run.
		if (!mEvent.editable) {
			mBtnEditEvent.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			showDeleteDialog();
			break;
		case R.id.event_detail_btn_editevent:
			// EditEventActivity reads these extras back, and the event id travels under
			// "calendar_id".
			Intent intent=new Intent(this, EditEventActivity.class);
			intent.putExtra("beginTime", mEvent.startMillis);
			intent.putExtra("endTime", mEvent.endMillis);
			intent.putExtra("allDay", mEvent.allDay);
			intent.putExtra("calendar_id", mEvent.id);
			intent.putExtra("title", mEvent.title);
			intent.putExtra("share_member_ids", mEvent.share_member_ids);
			// alarm_millis is left out when it is zero, so the editor receives no alarm extra for
			// an event without one.
			if (mEvent.alarm_millis != 0) {
				intent.putExtra("alarm_millis", mEvent.alarm_millis);
			}
			startActivity(intent);
			// The detail screen closes so that returning from the editor does not show the old
			// values.
			finish();
			break;

		default:
			break;
		}
		
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("要删除此日程吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteEvent();
			}
		});
		 builder.setNegativeButton("取消", null);
	     builder.show();
	}

	/**
	 * Sends the login token and the event id. The local row, the alarm and the bus post are
	 * touched only after the server answers HTTP 200 with a JSON code of 0.
	 */
	private void deleteEvent() {
	    showProgress("刪除中");
		Map<String,Object> params=new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("calendar_id", mEvent.id);
		mAQuery.ajax("https://www.app-server.example/api/calendar/calendar_delete_do", params, String.class, new AjaxCallback<String>(){
            @Override
            public void callback(String url, String object, AjaxStatus status) 
            {
            	// The progress dialog is hidden before any outcome is checked. A non-200 status or
            	// a null body then ends silently, without a toast.
            	hideProgress();
            	debug(object);
            	if (status.getCode()==200&&object!=null) {
					try {
						JSONObject jsonObject=new JSONObject(object);
						if (jsonObject.getInt("code")==0) {
							 // The id is narrowed to int for the local delete. If this throws
							 // DbException, the catch only prints it, so the alarm stays scheduled
							 // and the screen stays open.
							 DbHelper.deleteEvent(mApplication.mSchedulUtils,(int) mEvent.id);
							 ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(EditEventActivity.alarm(EventDetailActivity2.this, mEvent));
			            	 Toast.makeText(EventDetailActivity2.this, "删除成功", Toast.LENGTH_LONG).show();
			            	 // Bus subscribers receive the deleted event's start time as a Long.
			            	 BusProvider.getInstance().post(onNewEvent(mEvent.startMillis));
							finish();
						}else {
							Toast.makeText(EventDetailActivity2.this, "删除失败", Toast.LENGTH_LONG).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (DbException e) {
						e.printStackTrace();
					}
				}
            };

        });
	}
	
	 private void showProgress(String msg)
	    {
	        // One dialog is created lazily and reused, and its message is reset on every call.
	        if (mProgressDialog == null)
	        {
	            mProgressDialog = new ProgressDialog(this);
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mProgressDialog.setMessage(msg);
	            mProgressDialog.setIndeterminate(false);
	            mProgressDialog.setCancelable(true);
	        }
	        mProgressDialog.setMessage(msg);
	        // A dialog that is already showing is dismissed first, so show() starts it again with
	        // the new message.
	        if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
	        mProgressDialog.show();
	    }
	    
	    private void hideProgress()
	    {
	        if (mProgressDialog != null)
	        {
	            mProgressDialog.dismiss();
	        }
	    }
	    
	    @Produce
	    public Long onNewEvent(long datetime)
	    {
	    	return datetime;
	    }
	    
	    void debug(String content)
	    {
	        if (DEBUG)
	        {
	            // String.valueOf turns a null response body into the text "null" instead of
	            // failing.
	            Log.i(TAG, String.valueOf(content));
	        }
	    }

}
