/*
 * Hosts ScheduleFragment in the activity's content area and clears notification 998 each time the
 * screen is created.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.com.pelrovio.projectk.act.main.ScheduleFragment;
import cn.com.pelrovio.projectk.util.NotificationUtil;

/**
 * The schedule on a screen of its own, opened by schedule messages, pushes and the home grid.
 */
public class ScheduleActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationUtil.getInstance(this).clearNotification(998);
		// Added only on first creation; after a recreation the fragment manager restores the
		// existing fragment, so adding it again would stack two.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScheduleFragment()).commit();
		}
	}
}
