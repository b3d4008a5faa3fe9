/*
 * Collects text for a clocking request and posts it with the login token, plus the start time and
 * type id from the launching Intent. onCreate reads the extras, then creates the AQuery helper,
 * finds the views and wires the title buttons, in that order, because the listeners need the
 * views. The AJAX callback closes the progress dialog. It then either sets the shared refresh flag
 * and finishes, or reports the failure and leaves the screen open.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.service.ActivityManager;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

import hirondelle.date4j.DateTime;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockingSubmitAct extends Activity
{
	/** ActionBar左上角按键 */
	private ImageButton mBtnBack;
	/** ActionBar右上角按键 */
	private ImageButton mSubmit;

	private EditText mEditContent;

	private AQuery mAQuery;

	/**
	 * Becomes null when the launching Intent has no "start_time" extra, and is sent unchanged.
	 */
	private String mStartTime = "";
	private int mTypeId;
	private DateTime mStartDateTime;

	private static final String TAG = "zj";
	private static final boolean DEBUG = true;
	private static final String DATETIME_FORMAT = "YYYY-MM-DD hh:mm";

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityManager.getInstant().removeActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clocking_submit_layout);
		ActivityManager.getInstant().saveActivity(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// A missing "type_id" extra falls back to 1.
			mTypeId = bundle.getInt("type_id", 1);
			mStartTime = bundle.getString("start_time");
			debug("mTypeId = " + mTypeId);
			debug("start_time = " + mStartTime);
			initVariable();
			initView();
			initListener();
		} else
		{
			// Without extras nothing is set up and the screen closes at once, so the views and
			// listeners stay unset.
			ClockingSubmitAct.this.finish();
		}
	}

	private void initListener()
	{
		mSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submit();
			}
		});

		mBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ClockingSubmitAct.this.finish();
			}
		});
	}

	private boolean checkForm()
	{
		boolean result = true;
		// Trimming makes whitespace-only text count as empty, but submit sends the untrimmed text.
		String apply_content = mEditContent.getText().toString().trim();
		if ("".equals(apply_content))
		{
			Toast.makeText(this, getResources().getString(R.string.clocking_check_content), Toast.LENGTH_LONG).show();
			result = false;
		}

		return result;
	}

	private void submit()
	{
		// 判断非空
		if (checkForm())
		{
			ProgressBar_util.startProgressDialog(this);

			// action_type_id is always 3 and source is always the string "3"; only the token,
			// start_time, type_id and content vary.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", Login_util.getInstance().getToken(this));
			params.put("start_time", mStartTime);
			params.put("action_type_id", 3);
			params.put("type_id", mTypeId);
			params.put("content", mEditContent.getText().toString());
			params.put("source", "3");
			debug("start_time =" + mStartTime);
			debug("action_type_id = 3");
			debug("type_id = " + mTypeId);
			debug("content = " + mEditContent.getText().toString());

			mAQuery.ajax("https://api.clocking.example//api/attendence/leave/create_do", params, String.class, new AjaxCallback<String>()
			{

				@Override
				public void callback(String url, String object, AjaxStatus status)
				{
					// Runs first on every outcome, so the dialog started in submit always closes.
					ProgressBar_util.stopProgressDialog();
					debug("status=" + status.getCode());
					debug("object = " + object);
					// A non-200 status and a null body get the same message.
					if (status.getCode() != 200)
					{
						Toast.makeText(ClockingSubmitAct.this, "服务器接口异常,暂时不能申诉。", Toast.LENGTH_LONG).show();
					} else if (object == null)
					{
						Toast.makeText(ClockingSubmitAct.this, "服务器接口异常,暂时不能申诉。", Toast.LENGTH_LONG).show();
					} else
					{
						JSONObject jsonObject = null;
						try
						{
							jsonObject = new JSONObject(object);
						} catch (JSONException e)
						{
							e.printStackTrace();
							// 去掉首字符后重试解析
							try
							{
								// If the body does not parse, the first character is dropped and
								// parsing is tried once more; if that also fails, jsonObject stays
								// null.
								jsonObject = new JSONObject(object.substring(1));
							} catch (JSONException e1)
							{
								e1.printStackTrace();
							}
						}
						if (jsonObject == null)
						{
							Toast.makeText(ClockingSubmitAct.this, ClockingSubmitAct.this.getResources().getString(R.string.toast_service_error), Toast.LENGTH_LONG).show();
						} else
						{
							try
							{
								// getString throws JSONException when "code" is absent, which the
								// catch below handles; only the string "0" counts as success.
								if (jsonObject.getString("code") != null && "0".equals(jsonObject.getString("code")))
								{
									// Set before finish, so code that reads GlobalVar later knows
									// to reload.
									GlobalVar.CLOCKING_WORK_RECORD_REFRESH = true;
									finish();
								} else
								{
									ShowServiceMessage.Show(ClockingSubmitAct.this.getBaseContext(), jsonObject.getString("code"));
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
								Toast.makeText(ClockingSubmitAct.this, ClockingSubmitAct.this.getResources().getString(R.string.toast_service_error), Toast.LENGTH_LONG).show();
							}
						}

					}

				}
			});
		}
	}

	/**
	 * 初始化变量
	 */
	private void initVariable()
	{
		mAQuery = new AQuery(this);
	}

	/**
	 * 初始化View
	 */
	private void initView()
	{
		mEditContent = (EditText)findViewById(R.id.clocking_submit_apply_edit);
		mSubmit = (ImageButton)findViewById(R.id.title_right);
		mBtnBack = (ImageButton)findViewById(R.id.title_left);
	}

	/**
	 * Logs with tag "zj" only while DEBUG is true, which it is, so the request fields, including
	 * the content, reach Logcat.
	 */
	void debug(String msg)
	{
		if (DEBUG)
		{
			Log.i(TAG, msg);
		}
	}
}
