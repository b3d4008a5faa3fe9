/*
 * Keeps one CaldroidFragment and its listener. setOnClickListener stores the listener and passes
 * it to any existing fragment, and showCalendar always makes a new fragment, gives it that
 * listener and a start month, then commits it into the host's child fragment manager. The mark and
 * click methods write the fragment's package-private state directly and ask it to redraw, so they
 * require showCalendar to have run first.
 */
package cn.com.pelrovio.projectk.pubv.clender;

import android.support.v4.app.Fragment;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns one month calendar: its listener, its marks and where it is shown. caldroidFragment is
 * null until showCalendar.
 */
public class CalendarUtil {
	public CaldroidFragment caldroidFragment;
	private CaldroidListener mListener;

	public void setOnClickListener(CaldroidListener listener) {
		mListener = listener;
		if (caldroidFragment != null)
			caldroidFragment.mListener = listener;
	}

	/**
	 * Puts a new calendar into containerId of host, on the month of date (today when null).
	 */
	public void showCalendar(Fragment host, int containerId, DateTime date) {
		caldroidFragment = new CaldroidFragment();
		caldroidFragment.mListener = mListener;
		if (date != null)
			caldroidFragment.moveToDateTime(date);
		host.getChildFragmentManager().beginTransaction().replace(containerId, caldroidFragment).commit();
	}

	public void moveToDateTime(DateTime date) {
		caldroidFragment.moveToDateTime(date);
	}

	/** Marks each date with its background resource (a dot under the day). */
	public void setBackgroundResourceForDates(HashMap<Date, Integer> dates) {
		for (Map.Entry<Date, Integer> entry : dates.entrySet()) {
			// Each Date becomes a local "YYYY-MM-DD" key, so two Dates on the same day share one
			// mark and the later one in iteration order wins; marks for other days stay.
			caldroidFragment.mMarks.put(CaldroidFragment.key(entry.getKey()), entry.getValue());
		}
		caldroidFragment.notifyDataChange();
	}

	public void clearBackgroundDates() {
		caldroidFragment.mMarks.clear();
		caldroidFragment.notifyDataChange();
	}

	public void clearClickBackground() {
		// Clears only the day; mClickRes stays until the next setClickBackgroundResourceForDate.
		caldroidFragment.mClickDay = null;
		caldroidFragment.notifyDataChange();
	}
}
