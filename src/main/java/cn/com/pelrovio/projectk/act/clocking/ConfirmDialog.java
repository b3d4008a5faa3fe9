/*
 * Shows a one-button message screen: the optional "distance" extra replaces the text of the
 * layout's text view, and the button closes the activity.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

public class ConfirmDialog extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clocking_confirm_dialog);

		TextView txt = (TextView)findViewById(R.id.clocking_confirm_dialog_txt);
		Button btn = (Button)findViewById(R.id.clocking_confirm_dialog_btn);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			String distance = bundle.getString("distance");
			// When the extras or the key are missing, the text from the layout stays shown.
			if (distance != null)
			{
				txt.setText(distance);
			}
		}

		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ConfirmDialog.this.finish();
			}
		});
	}
}
