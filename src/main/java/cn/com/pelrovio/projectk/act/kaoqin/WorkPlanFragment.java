/*
 * Shows the work schedule on a calendar owned by the hosting ClockingAct. Each month change loads
 * that month's plans into mPlans, marks every day that has points in mMarks, and reselects a day
 * to print its points below the calendar. The fragment reads and writes ClockingAct's mCheckDate,
 * mPlanCalendarUtil and menu, and onViewCreated casts getActivity(), so it only works inside that
 * activity. Loading starts only from onChangeMonth.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.pubv.clender.CaldroidListener;
import cn.com.pelrovio.projectk.pubv.clender.CalendarHelper;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排班: the user's scheduled check-in points per day. Days with a plan are marked; a tapped day
 * lists its points, a day without any is a rest day.
 */
public class WorkPlanFragment extends Fragment {
	/**
	 * A date4j pattern, not a SimpleDateFormat one. It gives four-digit year, month and day joined
	 * by hyphens, and these keys must match the keys of the server's data object.
	 */
	private static final String DATE_FORMAT = "YYYY-MM-DD";
	private ClockingAct mClockingAct;
	private TextView mTxtPlan;
	private View mProgress;
	private DateTime mSelected;
	/**
	 * Keyed by formatted day. Entries are overwritten when a month is reloaded but never removed.
	 */
	private HashMap<String, List<Point>> mPlans = new HashMap<String, List<Point>>();
	/**
	 * Maps each marked day to a colour. It builds up over every month viewed and is handed whole
	 * to the calendar after each load.
	 */
	private HashMap<Date, Integer> mMarks = new HashMap<Date, Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.work_plan_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mClockingAct = (ClockingAct) getActivity();
		mTxtPlan = (TextView) view.findViewById(R.id.work_plan_txt);
		mProgress = view.findViewById(R.id.work_plan_progress);
		// A date handed over by ClockingAct takes precedence over today.
		mSelected = mClockingAct.mCheckDate != null ? mClockingAct.mCheckDate : DateTime.today(TimeZone.getDefault());
		mClockingAct.mPlanCalendarUtil.setOnClickListener(new CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				select(CalendarHelper.convertDateToDateTime(date));
			}

			@Override
			public void onChangeMonth(int month, int year) {
				// Keeps the selected day if it lies in the shown month. Otherwise the selection
				// moves to the first day of the new month, so paging one month forward selects day
				// 1 of that month.
				if (mSelected.getYear() != year || mSelected.getMonth() != month) {
					mSelected = DateTime.forDateOnly(year, month, 1);
				}
				// Selecting before the answer arrives shows cached points, or the rest text.
				// select runs again once the load finishes.
				select(mSelected);
				load(year, month);
			}
		});
		mClockingAct.mPlanCalendarUtil.showCalendar(this, R.id.work_plan_calendar, mClockingAct.mCheckDate);
		// Cleared after use so the handed-over date applies only once.
		mClockingAct.mCheckDate = null;
		// Makes the sliding menu ignore swipes on the calendar, so paging months does not open the
		// menu.
		mClockingAct.menu.addIgnoredView(view.findViewById(R.id.work_plan_calendar));
	}

	private void select(DateTime day) {
		mSelected = day;
		// Highlights the chosen cell with the click background, then redraws the calendar.
		mClockingAct.mPlanCalendarUtil.caldroidFragment.setClickBackgroundResourceForDate(R.drawable.calendar_cell_bg,
				CalendarHelper.convertDateTimeToDate(day));
		mClockingAct.mPlanCalendarUtil.caldroidFragment.notifyDataChange();
		List<Point> points = mPlans.get(day.format(DATE_FORMAT, Locale.getDefault()));
		StringBuilder sb = new StringBuilder(day.format(DATE_FORMAT, Locale.getDefault()));
		// No entry, or an empty list, counts as a rest day. A day whose month has not loaded yet
		// therefore also shows as rest.
		if (points == null || points.isEmpty()) {
			sb.append("\n休息");
		}
		if (points != null) {
			for (Point point : points) {
				// Each point adds one line, formatted by BuKaSubmitAct.getPointTime.
				sb.append("\n").append(BuKaSubmitAct.getPointTime(point));
			}
		}
		mTxtPlan.setText(sb.toString());
	}

	/**
	 * data: {"YYYY-MM-DD": [Point…]} for the month.
	 */
	private void load(int year, int month) {
		mProgress.setVisibility(View.VISIBLE);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("year", year);
		params.put("month", month);
		params.put("source", "3");
		// Basic_Util.makeUrl puts the parameters into the URL, and this AQuery overload sends a
		// GET.
		new AQuery(getActivity()).ajax(
				Basic_Util.makeUrl("https://www.attendance.example/api/kaoqin/statistics/work_plan", params),
				String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				mProgress.setVisibility(View.GONE);
				if (status.getCode() != 200 || object == null) {
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject json;
					try {
						// If the body does not parse, the first character is dropped and parsing
						// is tried once more. A second failure reaches the outer catch.
						json = new JSONObject(object);
					} catch (JSONException e) {
						json = new JSONObject(object.substring(1));
					}
					// code is compared as text, so both 0 and "0" in the JSON count as success.
					if (!"0".equals(json.getString("code"))) {
						ShowServiceMessage.Show(getActivity(), json.getString("code"));
						return;
					}
					JSONObject data = json.optJSONObject("data");
					// A missing or non-object data field leaves the maps unchanged, but the marks
					// and the selection are still refreshed.
					Iterator<String> days = data == null ? null : data.keys();
					while (days != null && days.hasNext()) {
						String day = days.next();
						List<Point> points = Point.json2List(data.getString(day));
						// Stored even when the list is empty or null, so such days show as rest.
						mPlans.put(day, points);
						// Only days with at least one point get the orange mark.
						if (points != null && !points.isEmpty()) {
							mMarks.put(CalendarHelper.convertDateTimeToDate(new DateTime(day)), R.color.point_orange);
						}
					}
					// The whole accumulated map is passed, so marks from earlier months stay
					// visible.
					mClockingAct.mPlanCalendarUtil.setBackgroundResourceForDates(mMarks);
					// Re-renders the selected day now that its plan may have loaded.
					select(mSelected);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
