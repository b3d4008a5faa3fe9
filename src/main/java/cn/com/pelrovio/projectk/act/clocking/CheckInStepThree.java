/*
 * Shows the check-in confirmation: it reads the "checkin_time" extra that CheckInFragment.submit
 * passes in and shows it with the current member name, and the back button closes the screen.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.gl.GlobalVar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CheckInStepThree extends Activity {

	@ViewInject(R.id.check_in_step_three_check_time)
	private TextView mTxtCheckTime;
	@ViewInject(R.id.title_left)
	private ImageButton mImgBack;
	@ViewInject(R.id.check_in_step_three_membername)
	private TextView mTxtMembername;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_in_step_three_layout);
		ViewUtils.inject(this);
		
		initVariable();
		initListener();
	}
	
	@SuppressLint("NewApi")
	private void initVariable(){
		Bundle bundle = getIntent().getExtras();
		
		// Without the extra, both labels keep their layout text and the member name is not set.
		if (bundle != null && bundle.getString("checkin_time", null) != null) {
			mTxtCheckTime.setText(bundle.getString("checkin_time")+"");
			mTxtMembername.setText(GlobalVar.UserInfo.member_name+"");
		}
	}

	private void initListener(){
		mImgBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to the activity that started this one.
				CheckInStepThree.this.finish();
			}
		});
	}
}
