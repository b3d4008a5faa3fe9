/*
 * Shows one person's attendance record for a calendar month: it fetches that month's check-in
 * records from the server, highlights flagged days on the activity's calendar, and lists the
 * selected day's check-in points. The calendar listener drives the flow: a month change sets
 * mSelectedDateTime and, if that month is not cached in mWorkRecordMap, calls loadData. loadData
 * runs the request on the activity's executor, and MyAjaxCallBack stores the parsed month, marks
 * days through setPoint, and redraws through setView. Tapping a row adds its point to mBuKaPoints,
 * which the makeup button sends to the mSubmitAct screen. onViewCreated must call initVariable and
 * initView before the listeners, which use mClockingAct and the views they set.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.clocking.BaseClockingAct;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.pubv.clender.CaldroidListener;
import cn.com.pelrovio.projectk.pubv.clender.CalendarHelper;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.common.collect.Lists;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on its host activity being a BaseClockingAct, which owns the calendar helper, the
 * executor, the member id and a pending check date.
 */
public class WorkRecordFragment extends Fragment {

	/**
	 * Handles the monthly record response. Every path ends in setView, so the progress view is
	 * hidden and the day list is redrawn even after an error.
	 */
	private class MyAjaxCallBack extends AjaxCallback<String> {

		@Override
		public void callback(String url, String object, AjaxStatus status) {
			debug("考勤高级版 result=" + object);

			mProgressWrapper.setVisibility(View.GONE);
			try 
			{
				if (status.getCode() == 200) 
				{
					JSONObject jsonObject;
					try 
					{
						jsonObject = new JSONObject(object);
					} catch (JSONException e) 
					{
						e.printStackTrace();
						// retry without the first character
						jsonObject = new JSONObject(object.substring(1));
					}
					
					// A code of "0" means success; any other code is passed to ShowServiceMessage
					// to report it.
					if (jsonObject.getString("code") != null && "0".equals(jsonObject.getString("code"))) 
					{
						String jsonStr = jsonObject.getString("data");
						if (jsonStr != null) 
						{
							// The result is keyed by day string; the DATE_FORMAT lookup in
							// setCalendarBottom expects that form.
							HashMap<String, CheckInRecord> dateHashMap = CheckInRecord.json2Map(jsonStr);
							if (dateHashMap != null && dateHashMap.size() != 0) 
							{
								debug("dateHashMap != null && dateHashMap.size() != 0");
								
								// The month cache key is taken from one day of the response, so
								// every day in a single response is assumed to fall in the same
								// month.
								Iterator<String> i = dateHashMap.keySet().iterator();
								String datetime = i.next();
								debug("datetime=" + datetime);
								
								DateTime dateTime = new DateTime(datetime);
								String formatMonthDateStr = dateTime.format(MONTH_FORMAT, Locale.getDefault());
								debug("formatMonthDateStr=" + formatMonthDateStr);
								
								// Caching under the month key lets later month changes and day
								// taps use the data without another request.
								mWorkRecordMap.put(formatMonthDateStr,dateHashMap);
								setPoint();
							}
						}
					} 
					else if (jsonObject.getString("code") != null) 
					{
						ShowServiceMessage.Show(mClockingAct, jsonObject.getString("code"));
					}
				} else 
				{
					// A non-200 HTTP status only shows a connection error toast; nothing is
					// cached.
					Toast.makeText(mClockingAct,
							getResources().getString(R.string.toast_public_connecterror),
							Toast.LENGTH_LONG).show();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setView();
		}
	}

	private View mRootView;
	private AQuery mAQuery;

	/**
	 * Created in initVariable, but each LoadDataRunnable builds its own callback for the request.
	 */
	private MyAjaxCallBack mAjaxCallback;
	/**
	 * The record for the selected day, set in setCalendarBottom and read by the makeup button to
	 * choose between whole-day and per-point submission.
	 */
	private CheckInRecord mCheckingRecord;
	private BaseClockingAct mClockingAct;
	/**
	 * The selected day; its month chooses the cache entry and the request's year and month.
	 */
	private DateTime mSelectedDateTime;
	/**
	 * Refreshed on every resume so the future-day check in onSelectDate uses the current day.
	 */
	private DateTime mToday;
	private LinearLayout mCheckinListWrapper;

	private View mProgressWrapper;
	private Button mBtnBuKa;

	/**
	 * Points at the cache entry for the selected month, or null when that month is not loaded.
	 */
	public HashMap<String, CheckInRecord> monthWorkRecordMap;

	/**
	 * The v1 screen (act.clocking.WorkRecordFragment) sets its own endpoint and makeup form.
	 */
	protected String mRecordUrl = "https://www.attendance.example/api/kaoqin/statistics/checkin_record";
	protected Class<?> mSubmitAct = BuKaSubmitAct.class;

	// formatting date to String
	private final String HOUR_FORMAT = "YYYY-MM-DD hh:mm";
	private final String DATE_FORMAT = "YYYY-MM-DD";
	private final String MONTH_FORMAT = "YYYY-MM";
	/**
	 * Parses the day keys in setPoint into Date objects for the calendar's point map.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Cache of loaded months: month key ("YYYY-MM") to a map of day key ("YYYY-MM-DD") to that
	 * day's record.
	 */
	public HashMap<String, HashMap<String, CheckInRecord>> mWorkRecordMap = new HashMap<String, HashMap<String, CheckInRecord>>();
	/**
	 * Days to mark on the calendar, each mapped to a colour resource; entries are only added and
	 * never removed here.
	 */
	public HashMap<Date, Integer> mPointMap = new HashMap<Date, Integer>();

	/**
	 * Points ticked for makeup on the selected day; it is cleared whenever the day or month
	 * changes or the list is redrawn.
	 */
	public List<Point> mBuKaPoints = Lists.newArrayList();
	
	private final boolean DEBUG = true;
	private final String TAG = "zj";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		debug("WorkRecordFragment onCreateView");
		mRootView = inflater.inflate(R.layout.checkin_record_layout, container, false);
		
		return mRootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume(){
		super.onResume();
		
		 mToday = DateTime.today(TimeZone.getDefault());
		 debug("today = " + mToday.toString());
		 
		 // Another screen can set this global flag to force one reload on the next resume; it is
		 // reset afterwards so that later resumes do not reload.
		 if(GlobalVar.CLOCKING_WORK_RECORD_REFRESH)
		 {
			 debug("===================onResume start=========================");
			 
			 refresh();
			 
			 debug("===================onResume end=========================");
			 
			 GlobalVar.CLOCKING_WORK_RECORD_REFRESH = false;
		 }
	}
	
	/**
	 * Empties the cache and reloads the selected month. It does nothing until monthWorkRecordMap
	 * has been set by a month change, so it never runs before mSelectedDateTime and the views
	 * exist.
	 */
	public void refresh() {
		mWorkRecordMap.clear();
		if (monthWorkRecordMap != null) {
			monthWorkRecordMap.clear();
			
			// The cache was just cleared, so this lookup finds nothing and the month is requested
			// again.
			monthWorkRecordMap = mWorkRecordMap.get(mSelectedDateTime.format(MONTH_FORMAT, Locale.getDefault())); 
	
			if (monthWorkRecordMap == null) 
			{
				debug("monthWorkRecordMap == null loadData(mSelectedDateTime)");
				mProgressWrapper.setVisibility(View.VISIBLE);
				loadData();
			}else{
				debug("monthWorkRecordMap != null refreshView");
				setView();
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		debug("WorkRecordFragment onViewCreated");
		initVariable();
		
		initView();
		initListener();
					
		// Calendar events are the only entry point for choosing a day or month; the listener must
		// be set before showCalendar, which can fire the first month change.
		mClockingAct.mRecordCalendarUtil.setOnClickListener(new CaldroidListener() 
		{
			@Override
			public void onSelectDate(Date date, View view) {
				// Any earlier ticks belong to the old day, so they are dropped and the makeup
				// button is hidden until setView decides again.
				mBuKaPoints.clear();
				mBtnBuKa.setVisibility(View.GONE);
				
				mSelectedDateTime = CalendarHelper.convertDateToDateTime(date);
				debug("mSeletedDatetime = " + mSelectedDateTime.toString());
				
				debug("today = " + mToday.toString());
				debug("date = " + date.toLocaleString());
				
				DateTime yyyymmdd = DateTime.forDateOnly(mSelectedDateTime.getYear(), mSelectedDateTime.getMonth(), mSelectedDateTime.getDay());
				debug("yyyymmdd = " + yyyymmdd);
				debug("compareTo = " + yyyymmdd.compareTo(mToday));
				// compareTo gives 1 when the selected day is after today; a future day is only
				// logged, and neither the highlight nor the list changes.
				if(yyyymmdd.compareTo(mToday)==1){
					debug("未来年");
				}else{
					mClockingAct.mRecordCalendarUtil.caldroidFragment.setClickBackgroundResourceForDate(R.drawable.calendar_cell_bg, date);
					mClockingAct.mRecordCalendarUtil.caldroidFragment.notifyDataChange();
					setView();
				}
				
			}

			@Override
			public void onChangeMonth(int month, int year) {
				debug("onChangeMonth");
				debug("month = " + month + " , year = " + year);
				// The list is emptied and the spinner shown before any data exists, so rows from
				// the previous month never stay on screen.
				mProgressWrapper.setVisibility(View.VISIBLE);
				
				mCheckinListWrapper.removeAllViews();
				
				mBuKaPoints.clear();
				mBtnBuKa.setVisibility(View.GONE);
				
				// Priority for the selected day: a pending mCheckDate from the activity wins and
				// is consumed once. On first show it defaults to today. After that, moving to
				// another month jumps to day 1 of that month.
				if(mSelectedDateTime==null){
					if(mClockingAct.mCheckDate != null){
						mSelectedDateTime = mClockingAct.mCheckDate;
						mClockingAct.mCheckDate = null;
					}else{
						mSelectedDateTime = new DateTime(DateTime.today(TimeZone.getDefault()).format(DATE_FORMAT, Locale.getDefault()));
					}
				}else{
					if(mClockingAct.mCheckDate != null){
						mSelectedDateTime = mClockingAct.mCheckDate;
						mClockingAct.mCheckDate = null;
					}else{
						if(mSelectedDateTime.getYear() != year || mSelectedDateTime.getMonth() != month){
							mSelectedDateTime = new DateTime(year, month, 1, 0, 0, 0, 0);
						}
					}
					
					if(mSelectedDateTime.format(DATE_FORMAT).equals(mToday.toString())){
						debug("今天");
					}
				}
				
				// The click highlight moves to the chosen day, so after a month change day 1, or
				// the pending date, looks selected.
				mClockingAct.mRecordCalendarUtil.caldroidFragment.setClickBackgroundResourceForDate(R.drawable.calendar_cell_bg, CalendarHelper.convertDateTimeToDate(mSelectedDateTime));
				mClockingAct.mRecordCalendarUtil.caldroidFragment.notifyDataChange();
				// A cached month is drawn at once; otherwise loadData fetches it, and the callback
				// draws it later.
				monthWorkRecordMap = mWorkRecordMap.get(mSelectedDateTime.format(MONTH_FORMAT, Locale.getDefault()));
				if (monthWorkRecordMap == null) {
					debug("monthWorkRecordMap == null loadData(mSelectedDateTime)");
					mProgressWrapper.setVisibility(View.VISIBLE);
					loadData();
				} else {
					debug("monthWorkRecordMap != null refreshView");
					setView();
				}
			}
		});

		// Passing the activity's pending check date lets the calendar open on that day instead of
		// the current month.
		mClockingAct.mRecordCalendarUtil.showCalendar(this, R.id.clocking_overview_calendar,mClockingAct.mCheckDate);
		// Keeps the activity's side menu from taking touches on the calendar, so swipes go to the
		// calendar.
		mClockingAct.menu.addIgnoredView(mAQuery.id(R.id.clocking_overview_calendar).getView());
	}

	private void initListener() 
	{
		// Opens the makeup form with type_id 3 and the selected day as start_time.
		mBtnBuKa.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// without check-in points, submit for the whole day
				if (mCheckingRecord == null || mCheckingRecord.getCheckin_point_data() == null|| mCheckingRecord.getCheckin_point_data().size() == 0) {
					// Whole-day makeup: no checkin_point extra is sent.
					Intent intent = new Intent(mClockingAct, mSubmitAct); 
					intent.putExtra("type_id", 3);
					intent.putExtra("start_time",mSelectedDateTime.format(DATE_FORMAT));
					startActivity(intent);
				}else{
					// Per-point makeup needs at least one ticked row; otherwise a toast asks the
					// user to choose a time point.
					if(mBuKaPoints.size() != 0){
						Intent intent = new Intent(mClockingAct, mSubmitAct);
						intent.putExtra("type_id", 3);
						intent.putExtra("start_time",mSelectedDateTime.format(DATE_FORMAT));
						
						// Ticked point titles are joined with newlines, in the order they were
						// ticked; for two ticks A then B the extra is "A\nB".
						StringBuffer pointSB = new StringBuffer();
						for (int i = 0; i < mBuKaPoints.size(); i++) {
							pointSB.append(mBuKaPoints.get(i).getTitle());
							if(i != mBuKaPoints.size()-1){
								pointSB.append("\n");
							}
						}
						
						intent.putExtra("checkin_point", pointSB.toString());
						
						startActivity(intent);
					}else{
						Toast.makeText(mClockingAct, "请选择要补卡的时间点", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private void initView() 
	{
		mProgressWrapper = mRootView.findViewById(R.id.progress_wrapper);
		mCheckinListWrapper = (LinearLayout) mRootView.findViewById(R.id.checkin_list_wrapper);

		mBtnBuKa = (Button) mRootView.findViewById(R.id.btn_buka);
	}

	private void initVariable() 
	{
		mClockingAct = (BaseClockingAct) getActivity();

		mAQuery = new AQuery(getActivity());
		
		mAjaxCallback = new MyAjaxCallBack();
	}

	/**
	 * Redraws the selected day's list, then hides the progress view in every case.
	 */
	private void setView() 
	{
		setCalendarBottom();
		mProgressWrapper.setVisibility(View.GONE);
	}

	private void setCalendarBottom() 
	{
		// Clearing here as well as on day changes keeps mBuKaPoints in step with the rows, whose
		// checkboxes start unticked.
		mCheckinListWrapper.removeAllViews();
		mBuKaPoints.clear();
		
		debug("selectedDateTime ---------> " + mSelectedDateTime.format(MONTH_FORMAT,Locale.getDefault()));
		// The cache lookup is repeated, so this method always shows the month of
		// mSelectedDateTime, whichever path called it.
		monthWorkRecordMap = mWorkRecordMap.get(mSelectedDateTime.format(MONTH_FORMAT, Locale.getDefault()));
		if (monthWorkRecordMap != null) 
		{
			debug("monthWorkRecordMap != null");
			
			debug("selected date = " + mSelectedDateTime.format(DATE_FORMAT, Locale.getDefault()));
			mCheckingRecord = monthWorkRecordMap.get(mSelectedDateTime.format(DATE_FORMAT, Locale.getDefault()));
			
			for (final Point point : mCheckingRecord.getCheckin_point_data()) 
			{
				View checkInPoint = LayoutInflater.from(mClockingAct).inflate(R.layout.checkin_record_list_item, null);
				CheckBox checkBox = (CheckBox) checkInPoint.findViewById(R.id.chk);
				TextView txtContent = (TextView) checkInPoint.findViewById(R.id.content);
				TextView txtTime = (TextView) checkInPoint.findViewById(R.id.time);
				
				txtContent.setText(getCheckinContent(point, txtTime, checkBox));
				
				String checkinTime = getCheckinTime(point);
				// "0:00" is what getCheckinTime returns when the real time cannot be parsed, so
				// the time field stays blank then.
				if(!checkinTime.equals("0:00")){
					txtTime.setText(checkinTime);
				}

				mCheckinListWrapper.addView(checkInPoint, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				// Each row gets its own listener holding its point, so a tap toggles that point
				// only.
				checkInPoint.setOnClickListener(new BuKaClickListener(point));
				
				// The makeup button depends on the day's action state: 0, 1 and 2 hide it, while
				// -1 or any other value shows it. It is set again for each row, so the last row's
				// pass decides.
				switch (mCheckingRecord.getAction().active) 
				{
				case 1:
					mBtnBuKa.setVisibility(View.GONE);
					break;
					
				case 2:
					mBtnBuKa.setVisibility(View.GONE);
					break;
					
				case 0:
					mBtnBuKa.setVisibility(View.GONE);
					break;
					
				case -1:
					mBtnBuKa.setVisibility(View.VISIBLE);
					break;
					
				default:
					mBtnBuKa.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		else 
		{
			// A month with no cached records still shows the makeup button, so a whole-day request
			// can be made.
			debug("monthWorkRecordMap == null 无记录");

			mProgressWrapper.setVisibility(View.GONE);
			mBtnBuKa.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Turns the point's real time, in seconds, into hours and zero-padded minutes; 30600 gives
	 * 30600/3600 = 8 and 30600%3600/60 = 30, so "8:30". A null or non-numeric value is caught and
	 * gives "0:00".
	 */
	private String getCheckinTime(Point point){
		try{
			StringBuffer timeSB = new StringBuffer();    
			timeSB.append((Integer.parseInt(point.getReal_time())/3600));    
			timeSB.append(":");    
			timeSB.append(String.format("%02d", Integer.parseInt(point.getReal_time()) % 3600 / 60));
			return timeSB.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "0:00";
	}

	@SuppressLint("ResourceAsColor")
	private String getCheckinContent(Point point,TextView time,CheckBox checkBox){
		StringBuffer contentSB = new StringBuffer();
		
		contentSB.append(point.getTitle());
		contentSB.append("[");

		// Type "1" is a sign-in; any other type is shown as a sign-out.
		if (point.getType().equals("1")) 
		{
			contentSB.append("签到");
		} 
		else
		{
			contentSB.append("签退");
		}

		contentSB.append("]");contentSB.append("：");
		// The scheduled time is in seconds and is formatted like getCheckinTime; 64800 gives
		// "18:00".
		contentSB.append(point.getTime() / 3600);
		contentSB.append(":");
		contentSB.append(String.format("%02d", point.getTime() % 3600 / 60));
		
		contentSB.append(" ");
		contentSB.append("(");
		// Result codes 0 (missed), 2 (late), 3 (early leave) and any unknown code show the
		// checkbox, so the point can be ticked for makeup. Code 1 (normal) is drawn in black, and
		// codes 4 to 7 are already accounted for, so their checkbox is hidden.
		switch (Integer.parseInt(point.getResult())) {
		case 0:
			contentSB.append("忘记打卡");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.VISIBLE);
			break;

		case 1:
			contentSB.append("正常");
			time.setTextColor(getResources().getColor(R.color.clocking_font_color_black));
			checkBox.setVisibility(View.INVISIBLE);
			break;

		case 2:
			contentSB.append("迟到");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.VISIBLE);
			break;

		case 3:
			contentSB.append("早退");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.VISIBLE);
			break;

		case 4:
			contentSB.append("请假");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.INVISIBLE);
			break;

		case 5:
			contentSB.append("补卡");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.INVISIBLE);
			break;

		case 6:
			contentSB.append("出差");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.INVISIBLE);
			break;

		case 7:
			contentSB.append("外勤");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.INVISIBLE);
			break;
			
		default:
			contentSB.append("其他");
			time.setTextColor(getResources().getColor(R.color.orange));
			checkBox.setVisibility(View.VISIBLE);
			break;
		}

		contentSB.append(")");
		return contentSB.toString();
	}

	/**
	 * Rebuilds the calendar markers from every cached month, not just the new one, and marks each
	 * day whose highlight flag is non-zero with the orange point colour.
	 */
	private void setPoint() {
		debug("setPoint");
		if (mWorkRecordMap != null && mWorkRecordMap.size() != 0) {

			Iterator<String> iterator = mWorkRecordMap.keySet().iterator();
			while (iterator.hasNext()) {
				
				String key = iterator.next().toString();

				HashMap<String, CheckInRecord> clockingMap = mWorkRecordMap.get(key);
				if (clockingMap != null) {
					Iterator<String> i = clockingMap.keySet().iterator();
					while (i.hasNext()) {
						String dateStr = i.next();
						CheckInRecord clockingRecord = clockingMap.get(dateStr);
						
						if (clockingRecord.getIs_highlight() != 0) {
							Date date;
							try {
								// Day keys that fail to parse as yyyy-MM-dd are skipped; the rest
								// of the days are still marked.
								date = sdf.parse(dateStr);
								mPointMap.put(date, R.color.point_orange);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// The calendar is only updated when at least one day is marked.
		if (mPointMap != null && mPointMap.size() != 0) {
			mClockingAct.mRecordCalendarUtil.setBackgroundResourceForDates(mPointMap);
		}
	}

	/**
	 * Builds the request for the selected month; year and month come from mSelectedDateTime, so
	 * that must be set first.
	 */
	public void loadData() 
	{
		mProgressWrapper.setVisibility(View.VISIBLE);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The login token identifies the user; source is always "3".
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("year", mSelectedDateTime.getYear());
		params.put("month", mSelectedDateTime.getMonth());
		params.put("source", "3");
		// A member id of 0 means no member was chosen, and then no member_id is sent.
		if (mClockingAct.mCurrentMemberId != 0) 
		{
			params.put("member_id", mClockingAct.mCurrentMemberId);
			debug("params.put member_id = " + mClockingAct.mCurrentMemberId);
		}
		
		// The request runs on the activity's executor rather than on the calling thread.
		mClockingAct.mExecutorService.execute(new LoadDataRunnable(Basic_Util.makeUrl(mRecordUrl,params)));
	}
	
	
	/**
	 * Fetches one URL on an executor thread with a fresh callback per request.
	 */
	class LoadDataRunnable implements Runnable
	{
		private String url;

		public LoadDataRunnable(String url) 
		{
			this.url = url;
		}

		@Override
		public void run() 
		{
			debug("loadDataRunnable run url = " + url);
			MyAjaxCallBack callback = new MyAjaxCallBack();
			callback.url(url).type(String.class);
			
			// AQuery's sync performs the request on this executor thread instead of queueing it
			// asynchronously.
			mAQuery.sync(callback);
		}
	}

	/**
	 * Row tap handler that keeps mBuKaPoints in step with the row's checkbox.
	 */
	private class BuKaClickListener implements View.OnClickListener {
		
		private Point point;

		public BuKaClickListener(Point point) {
			this.point= point;
		}
		
		@Override
		public void onClick(View v) 
		{
			
			CheckBox chk = (CheckBox) v.findViewById(R.id.chk);
			
			// A tap anywhere on the row toggles its checkbox and adds the point to or removes it
			// from the ticked list; a row whose checkbox is hidden needs no makeup and is not ticked.
			if (chk.getVisibility() != View.VISIBLE) {
				return;
			}
			// The checkbox is toggled in code, so a tap anywhere on the row changes it; the list
			// change that follows uses the new state.
			chk.setChecked(!chk.isChecked());
			
			if(chk.isChecked()){
				mBuKaPoints.add(this.point);
			}else{
				mBuKaPoints.remove(this.point);
			}
			
		}
	}
	
	public WorkRecordFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Logs to the "zj" tag only while DEBUG is true.
	 */
	void debug(String msg){
		if(DEBUG){
			Log.i(TAG, msg);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("WorkRecordFragment onDestroy");
		// Hands the final point map to the calendar and then clears its date backgrounds and click
		// highlight, so the shared calendar does not keep this screen's marks.
		mClockingAct.mRecordCalendarUtil.setBackgroundResourceForDates(mPointMap);
		mClockingAct.mRecordCalendarUtil.clearBackgroundDates();
		mClockingAct.mRecordCalendarUtil.clearClickBackground();
	}
	
}
