/*
 * Base screen that records itself in ActivityManager from onCreate to onDestroy and drives a
 * shared title bar made of a left button, a right button and a title text found by id. The bar
 * views are looked up once, in onCreate, so they are only found if the content view is already set
 * when this runs. setTitle and the button setters use those fields directly and assume the views
 * exist. A left button gets a default action that hides the keyboard and closes the screen, and
 * subclasses can replace it.
 */
package cn.com.pelrovio.projectk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.service.ActivityManager;

import com.example.androidwidgetlibrary.dialog.ProgressBar_util;

public class BaseActivity extends FragmentActivity {
	ImageButton Ibt_TitleL;
	ImageButton Ibt_TitleR;
	public TextView tv_Title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy so that ActivityManager's finishAll calls can
		// reach this screen while it is alive.
		ActivityManager.getInstant().saveActivity(this);

		Ibt_TitleL = (ImageButton) this.findViewById(R.id.title_left);
		Ibt_TitleR = (ImageButton) this.findViewById(R.id.title_right);
		tv_Title = (TextView) this.findViewById(R.id.title_text);
		// The default back action is only installed when the layout has a left button.
		if (Ibt_TitleL != null) {

			setDefaultLeftClick();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstant().removeActivity(this);
	}

	protected BaseActivity getActivity() {
		return this;
	}

	public void showProgreessDialog(String msg) {
		// A null or empty message uses the dialog overload that takes no text.
		if (msg != null && !msg.equals(""))
			ProgressBar_util.startProgressDialog(this, msg);
		else
			ProgressBar_util.startProgressDialog(this);
	}

	public void dismissProgressDialog() {
		ProgressBar_util.stopProgressDialog();
	}

	protected void turnToActivity(Class<?> calz) {
		Intent intent = new Intent();
		intent.setClass(this, calz);
		startActivity(intent);
	}

	protected void finish_all() {
		ActivityManager.getInstant().finishAll();
	}

	protected void finish_all(Activity act) {
		ActivityManager.getInstant().finishAll(act);
	}

	/**
	 * 设置左按钮默认点击方式
	 */

	private void setDefaultLeftClick() {
		Ibt_TitleL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides any soft keyboard attached to this window before finish().
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(Ibt_TitleL.getWindowToken(), 0);
				finish();
			}
		});

	}

	@Override
	public void setTitle(int titleId) {

		// Overrides Activity.setTitle so the text goes into the custom title view, not the window
		// title.
		tv_Title.setText(titleId);
	}

	public void setTitle(String title) {
		tv_Title.setText(title);
	}

	public TextView getTitleTextView() {
		return tv_Title;
	}

	public void setRightButtonListener(int res, View.OnClickListener onclick) {
		Ibt_TitleR.setVisibility(View.VISIBLE);
		Ibt_TitleR.setImageResource(res);
		Ibt_TitleR.setOnClickListener(onclick);
	}

	public void hideRightButton() {
		// INVISIBLE keeps the button's space, so the title layout does not shift.
		Ibt_TitleR.setVisibility(View.INVISIBLE);
	}

	public void setLeftButtonListener(int res, View.OnClickListener onclick) {
		Ibt_TitleL.setVisibility(View.VISIBLE);
		Ibt_TitleL.setImageResource(res);
		Ibt_TitleL.setOnClickListener(onclick);
	}

	/**
	 * Takes a View visibility constant: VISIBLE, INVISIBLE or GONE.
	 */
	public void setLeftButtonVisible(int visibile) {
		Ibt_TitleL.setVisibility(visibile);
	}
	
	/**
	 * Returns the default display size in pixels as {width, height}, so index 0 is the width and
	 * index 1 is the height.
	 */
	public int[] getSCREEN(){
		int[] screens = new int[2];
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		screens[0] = dm.widthPixels;
		screens[1] = dm.heightPixels;
		return screens;
	}
}
