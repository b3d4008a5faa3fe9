/*
 * A form for submitting a new overtime, leave or outwork application. It loads the sub-types of
 * the action type into a spinner, takes a start and end time from a date-time picker dialog,
 * checks the fields, posts them with the token, and closes on success. The picker calls back
 * onStartDatePositiveClick or onEndDatePositiveClick according to the flag, 1 or 2, passed when it
 * was shown. parse is the shared reply check used by every request here and by the approval and
 * year screens.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New application. Extra "flag" is the action type: absent = overtime (2), 1 = leave, 5 = outwork
 * (which has no sub-type).
 */
public class ExtraWorkApply extends FragmentActivity implements View.OnClickListener,
		DateTimePicker.OnPositiveButtonClickListener {
	/**
	 * A date4j pattern used both to display and to send times, so the server receives exactly the
	 * text the user sees: a four-digit year, month and day, then hour and minute.
	 */
	private static final String DATETIME_FORMAT = "YYYY-MM-DD hh:mm";
	private int mActionTypeId;
	private AQuery mAQuery;
	private Spinner mSpinnerType;
	private TextView mTxtStart;
	private TextView mTxtEnd;
	private EditText mEditContent;
	private DateTime mStart;
	private DateTime mEnd;
	/**
	 * Filled in server order alongside the spinner's names, so a spinner position indexes the
	 * matching type_id.
	 */
	private ArrayList<String> mTypeIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extra_work_apply);
		mActionTypeId = getIntent().getIntExtra("flag", 2);
		mAQuery = new AQuery(this);
		mSpinnerType = (Spinner) findViewById(R.id.apply_type);
		mTxtStart = (TextView) findViewById(R.id.apply_start);
		mTxtEnd = (TextView) findViewById(R.id.apply_end);
		mEditContent = (EditText) findViewById(R.id.apply_content);
		((TextView) findViewById(R.id.title_text)).setText(mActionTypeId == 1 ? "请假申请"
				: mActionTypeId == 5 ? "外勤申请" : "加班申请");
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setOnClickListener(this);
		mTxtStart.setOnClickListener(this);
		mTxtEnd.setOnClickListener(this);
		// Outwork has no sub-type, so the type row is hidden, no list is fetched, and submit skips
		// the type check.
		if (mActionTypeId == 5) {
			findViewById(R.id.apply_type_wrapper).setVisibility(View.GONE);
		} else {
			loadTypes();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			submit();
			break;
		case R.id.apply_start:
			showPicker("开始时间", mStart, 1);
			break;
		case R.id.apply_end:
			showPicker("结束时间", mEnd, 2);
			break;
		}
	}

	private void showPicker(String title, DateTime date, int flag) {
		DateTimePicker picker = new DateTimePicker(this, title, this, flag);
		// Passes the current choice, which is null before the first pick.
		picker.setmDefaultDate(date);
		picker.show(getSupportFragmentManager(), title);
	}

	private DateTime toDateTime(DatePicker date, TimePicker time) {
		// DatePicker counts months from 0 and DateTime from 1, hence the +1. Seconds and
		// nanoseconds are zero, so later comparisons go by the minute.
		return new DateTime(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(), time.getCurrentHour(),
				time.getCurrentMinute(), 0, 0);
	}

	@Override
	public void onStartDatePositiveClick(DatePicker mData, TimePicker mTime) {
		mStart = toDateTime(mData, mTime);
		mTxtStart.setText(mStart.format(DATETIME_FORMAT, Locale.getDefault()));
	}

	@Override
	public void onEndDatePositiveClick(DatePicker mData, TimePicker mTime) {
		mEnd = toDateTime(mData, mTime);
		mTxtEnd.setText(mEnd.format(DATETIME_FORMAT, Locale.getDefault()));
	}

	/**
	 * data: [{type_id, type_name}] of this action type.
	 */
	private void loadTypes() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("action_type_id", mActionTypeId);
		mAQuery.ajax("https://www.attendance.example/api/attendence/options/get_type_list", params, String.class,
				new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				JSONObject json = parse(ExtraWorkApply.this, object, status);
				if (json == null) {
					return;
				}
				try {
					JSONArray types = json.getJSONArray("data");
					ArrayList<String> names = new ArrayList<String>();
					for (int i = 0; i < types.length(); i++) {
						mTypeIds.add(types.getJSONObject(i).getString("type_id"));
						names.add(types.getJSONObject(i).getString("type_name"));
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(ExtraWorkApply.this,
							android.R.layout.simple_spinner_item, names);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinnerType.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void submit() {
		String content = mEditContent.getText().toString().trim();
		String error = null;
		// Checks run in order and only the first failure is shown. An empty mTypeIds means the
		// type list has not arrived or failed to load, so submitting waits for it.
		if (mActionTypeId != 5 && mTypeIds.isEmpty()) {
			error = "请选择类型";
		} else if (mStart == null) {
			error = "请选择开始时间";
		} else if (mEnd == null) {
			error = "请选择结束时间";
		} else if (!mEnd.gt(mStart)) {
			error = "结束时间必须晚于开始时间";
		} else if (content.equals("")) {
			error = getString(R.string.clocking_check_content);
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("action_type_id", mActionTypeId);
		if (mActionTypeId != 5) {
			// Relies on the spinner entries and mTypeIds sharing one order, since loadTypes fills
			// them together.
			params.put("type_id", mTypeIds.get(mSpinnerType.getSelectedItemPosition()));
		}
		params.put("start_time", mStart.format(DATETIME_FORMAT, Locale.getDefault()));
		params.put("end_time", mEnd.format(DATETIME_FORMAT, Locale.getDefault()));
		params.put("content", content);
		params.put("source", "3");
		// Started only after validation passes, so a refused form never leaves a progress dialog
		// open.
		ProgressBar_util.startProgressDialog(this);
		mAQuery.ajax("https://www.attendance.example/api/attendence/leave/create_do", params, String.class,
				new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				ProgressBar_util.stopProgressDialog();
				if (parse(ExtraWorkApply.this, object, status) != null) {
					Toast.makeText(ExtraWorkApply.this, "申请已提交", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	/**
	 * The reply when its code is "0"; otherwise shows why and gives null. The approval screens share it.
	 */
	static JSONObject parse(Context context, String object, AjaxStatus status) {
		// A non-200 status or a missing body counts as a network failure and shows the busy toast.
		if (status.getCode() != 200 || object == null) {
			Toast.makeText(context, R.string.toast_servers_busy, Toast.LENGTH_LONG).show();
			return null;
		}
		try {
			JSONObject json;
			try {
				json = new JSONObject(object);
			} catch (JSONException e) {
				// When the raw reply does not parse, it is tried again without its first
				// character.
				json = new JSONObject(object.substring(1));
			}
			// getString turns a numeric code into text as well, so 0 and "0" both pass. A missing
			// code throws and is shown as a service error.
			if ("0".equals(json.getString("code"))) {
				return json;
			}
			// Any other code goes to ShowServiceMessage, and the caller receives null.
			ShowServiceMessage.Show(context, json.getString("code"));
		} catch (JSONException e) {
			Toast.makeText(context, R.string.toast_service_error, Toast.LENGTH_LONG).show();
		}
		return null;
	}
}
