/*
 * Fields that the attendance fragments read by casting getActivity(): an executor, a record
 * calendar helper, a checked date, and the member whose data is shown.
 */
package cn.com.pelrovio.projectk.act.clocking;

import cn.com.pelrovio.projectk.BaseFragActivity;
import cn.com.pelrovio.projectk.pubv.clender.CalendarUtil;

import hirondelle.date4j.DateTime;

import java.util.concurrent.ExecutorService;

/**
 * What the attendance screens shared by both versions (v1 act.clocking, v2 act.kaoqin) read from
 * their ClockingAct. mCurrentMemberId 0 means the user's own records.
 */
public abstract class BaseClockingAct extends BaseFragActivity {
	public ExecutorService mExecutorService;
	public CalendarUtil mRecordCalendarUtil;
	public DateTime mCheckDate;
	public int mCurrentMemberId;
}
