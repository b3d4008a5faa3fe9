/*
 * Callbacks the month calendar calls on its host; onChangeMonth passes the 1-based month first,
 * then the year.
 */
package cn.com.pelrovio.projectk.pubv.clender;

import android.view.View;

import java.util.Date;

/**
 * Events of the month calendar. onChangeMonth also fires when the calendar first shows.
 */
public interface CaldroidListener {
	void onSelectDate(Date date, View view);

	void onChangeMonth(int month, int year);
}
