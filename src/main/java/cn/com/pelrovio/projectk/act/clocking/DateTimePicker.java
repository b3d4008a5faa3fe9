/*
 * A dialog fragment that lets the user pick a date and a 24-hour time, and hands both pickers to a
 * listener when the user confirms. The flag given at construction decides which listener method is
 * called: 1 for start, anything else for end. setmDefaultDate must be called before the dialog is
 * created to preset the pickers. setDatePicker and setTimePicker only work after onCreateDialog
 * has found the pickers. Title and flag survive recreation through the saved state.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.pelrovio.gouuse.attendance.R;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class DateTimePicker extends DialogFragment
{
	private String mTitle;
	private DateTime mDefaultDate;
	private Context mContext;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	// 对话框的Flag，用于分辨开始还是结束
	private int mFlag;

	private OnPositiveButtonClickListener mPositiveListener;

	public DateTimePicker(Context context, String title, OnPositiveButtonClickListener listener, int flag)
	{
		super();
		mContext = context;
		mTitle = title;
		mPositiveListener = listener;
		mFlag = flag;
	}

	/**
	 * 系统重建时调用（旋转屏幕、进程恢复）：标题和Flag取自保存的状态，宿主界面即回调
	 */
	public DateTimePicker()
	{
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("title", mTitle);
		outState.putInt("flag", mFlag);
	}

	/**
	 * 设置日期
	 * 
	 * @param year
	 * @param monthOfYear
	 * @param day
	 */
	public void setDatePicker(int year, int monthOfYear, int day)
	{
		mDatePicker.init(year, monthOfYear, day, null);
	}

	/**
	 * 设置时间
	 */
	public void setTimePicker(int currentHour, int currentMinute)
	{
		mTimePicker.setCurrentHour(currentHour);
		mTimePicker.setCurrentMinute(currentMinute);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A null context means the system built the fragment through the empty constructor.
		// savedInstanceState must then be non-null, and the host activity must implement
		// OnPositiveButtonClickListener, or the cast throws ClassCastException.
		if (mContext == null)
		{
			mContext = getActivity();
			mTitle = savedInstanceState.getString("title");
			mFlag = savedInstanceState.getInt("flag");
			mPositiveListener = (OnPositiveButtonClickListener)getActivity();
		}
		// 获得自定义布局
		View v = LayoutInflater.from(mContext).inflate(R.layout.datetime_picker, null);

		mDatePicker = (DatePicker)v.findViewById(R.id.datePicker);
		mTimePicker = (TimePicker)v.findViewById(R.id.timePicker);

		mTimePicker.setIs24HourView(true);

		// 隐藏日期选择器内部的第一个子视图
		ViewGroup viewGroup = (ViewGroup)mDatePicker.getChildAt(0);
		LinearLayout spinners = (LinearLayout)viewGroup.getChildAt(0);
		View firstSpinner = spinners.getChildAt(0);
		firstSpinner.setVisibility(View.GONE);

		if (mDefaultDate != null)
		{
			// date4j months run from 1 to 12 while DatePicker months run from 0 to 11, so March
			// (3) is set as 2.
			setDatePicker(mDefaultDate.getYear(), mDefaultDate.getMonth() - 1, mDefaultDate.getDay());

			setTimePicker(mDefaultDate.getHour(), mDefaultDate.getMinute());
		}

		// 创建Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 设置自定义布局，标题，取消按钮
		builder.setTitle(mTitle).setNegativeButton("取消", null)
		// 设置确定按钮监听，点击时将选中的日期和时间交给回调
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 年份固定为今年
						int year = DateTime.today(TimeZone.getDefault()).getYear();
						// Before the listener runs, the picked year is replaced with the current
						// year in the default time zone; the month and day are kept.
						mDatePicker.init(year, mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), null);

						if (null != mPositiveListener)
						{
							// Any flag other than 1 goes to the end-date callback.
							if (mFlag == 1)
							{
								mPositiveListener.onStartDatePositiveClick(mDatePicker, mTimePicker);
							} else
							{
								mPositiveListener.onEndDatePositiveClick(mDatePicker, mTimePicker);
							}
						}
						DateTimePicker.this.dismiss();
						return;
					}
				}).setView(v);
		return builder.create();
	}

	public void setOnPositiveButtonClickListener(OnPositiveButtonClickListener listener)
	{
		this.mPositiveListener = listener;
	}

	public void setmDefaultDate(DateTime mDefaultDate)
	{
		this.mDefaultDate = mDefaultDate;
	}

	public interface OnPositiveButtonClickListener
	{
		/**
		 * 处理开始时间选中监听
		 */
		public void onStartDatePositiveClick(DatePicker mData, TimePicker mTime);

		/**
		 * 处理结束时间选中监听
		 */
		public void onEndDatePositiveClick(DatePicker mData, TimePicker mTime);
	}
}
