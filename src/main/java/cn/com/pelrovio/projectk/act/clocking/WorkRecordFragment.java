/*
 * Reuses the shared monthly record screen, but points its record URL and its makeup-form activity
 * at the v1 ones.
 */
package cn.com.pelrovio.projectk.act.clocking;

/**
 * v1 monthly record: the v2 screen with the v1 endpoint and the v1 makeup form.
 */
public class WorkRecordFragment extends cn.com.pelrovio.projectk.act.kaoqin.WorkRecordFragment {

	public WorkRecordFragment() {
		mRecordUrl = "https://www.attendance.example/api/attendence/statistics/checkin_record";
		mSubmitAct = ClockingSubmitAct.class;
	}
}
