/*
 * Hosts the calendar screen. onCreate gets the CalendarController instance for this activity and
 * places a MonthByWeekFragment set to the current time into R.id.cal_frame. Calendar events then
 * arrive through handleEvent. Type 32 replaces the frame with a DayFragment built from the event's
 * start time, and type 2 stores the event and logs its query and time range. All other types are
 * ignored.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import cn.pelrovio.gouuse.attendance.R;

public class MainActivity extends FragmentActivity implements CalendarController.EventHandler {
	Fragment    monthFrag;
	Fragment    dayFrag;
	boolean     eventView;
	private boolean     dayView;
	private long    time;
	private long    eventID;
	private CalendarController.EventInfo event;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mController = CalendarController.getInstance(this);
		setContentView(R.layout.cal_layout);
		FragmentManager fm = getSupportFragmentManager();		
		FragmentTransaction fts = fm.beginTransaction();
		monthFrag = new MonthByWeekFragment(System.currentTimeMillis(),false);
        fts.replace(R.id.cal_frame, monthFrag);
        fts.commit();
		
	}
	private CalendarController mController;

	// Bit mask of the event types this handler accepts
	@Override
	public long getSupportedEventTypes() {
		return 1058L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		Log.i("zj", "MainActivity handleEvent = "+event.eventType);
		// Both handled types store the event in this.event. Only type 32 changes the visible
		// fragment, and it leaves eventView as it was.
		if (event.eventType == 32L) {		
			this.event = event;
			
		dayView = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
		// toMillis(true) converts the Time value while ignoring its daylight-saving flag.
		dayFrag = new DayFragment(event.startTime.toMillis(true), 1);
		ft.replace(R.id.cal_frame, dayFrag).commit();
		}
	    if(event.eventType==2L){
	    	dayView = false;
	    	eventView = true;
	    	this.event = event;
	    	Log.i("zj", "----------------------------");
	    	Log.i("zj", "event.query = "+event.query);
	    	Log.i("zj", "startMillis = "+event.startTime.toMillis(true));
	    	Log.i("zj", "===============");
	    	Log.i("zj", "endMillis = "+event.endTime.toMillis(true));
	    	Log.i("zj", "----------------------------");
	    }
		
		
	}
	
	@Override
	public void eventsChanged() {

	}

}
