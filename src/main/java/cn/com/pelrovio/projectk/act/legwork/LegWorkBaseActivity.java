/*
 * Base for outwork activities. onCreate sets the layout from getContentView, runs the subclass
 * hooks initVariable, initView, initData and initListener in that order, and ends with
 * initActionBar. That last step finds the head_left, head_right and head_title views, lets the
 * subclass fill the title and images, and routes their clicks to onActionBarLeftClick or
 * onActionBarRightClick. The class also offers one reusable progress dialog and a network check
 * that shows a toast when offline.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.NetworkUtils;

public abstract class LegWorkBaseActivity extends FragmentActivity
{
	protected ImageView mHeadLeft;
	protected ImageView mHeadRight;
	protected TextView mHeadTitle;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getContentView());
		initVariable();
		initView();
		initData();
		initListener();
		// This runs last, so mHeadLeft, mHeadRight and mHeadTitle are still null during the
		// earlier hooks. hideActionBarRight cannot be used from those hooks.
		initActionBar();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
	}

	/** 获取主视图 */
	protected abstract int getContentView();

	/** 隐藏右边图片 */
	protected void hideActionBarRight()
	{
		mHeadRight.setVisibility(View.GONE);
	}

	/** 顶部栏初始化 */
	protected void initActionBar()
	{
		// The layout must contain all three head views; unlike LegWorkBaseFragment, there is no
		// null check here.
		mHeadLeft = getView(R.id.head_left);
		mHeadRight = getView(R.id.head_right);
		mHeadTitle = getView(R.id.head_title);
		setActionBarTitle(mHeadTitle);

		int leftImgRes = getActionBarLeftImageResource();
		int rightImgRes = getActionBarRightImageResource();

		// A resource id of 0 hides that side. Only the pub_back image also gets back_img_selector
		// as its background.
		if (getActionBarLeftImageResource() != 0)
		{
			mHeadLeft.setImageResource(leftImgRes);
			if (leftImgRes == R.drawable.pub_back)
				mHeadLeft.setBackgroundResource(R.drawable.back_img_selector);
		} else
		{
			mHeadLeft.setVisibility(View.GONE);
		}

		if (getActionBarRightImageResource() != 0)
		{
			mHeadRight.setImageResource(rightImgRes);
		} else
			mHeadRight.setVisibility(View.GONE);

		mHeadLeft.setOnClickListener(actionBarItemClickListener);
		mHeadRight.setOnClickListener(actionBarItemClickListener);
	}

	protected <T> T getView(int id)
	{
		// Unchecked cast: a wrong target type shows up as a ClassCastException where the result is
		// assigned.
		return (T) findViewById(id);
	}

	protected <T> T getView(int id, View rootView)
	{
		return (T) rootView.findViewById(id);
	}

	/** 获取左上角资源图片id */
	protected abstract int getActionBarLeftImageResource();

	/** 获取右边顶部资源图片id */
	protected abstract int getActionBarRightImageResource();

	/**
	 * 设置标题
	 * 
	 * @param titleView
	 */
	protected abstract void setActionBarTitle(TextView titleView);

	/** 顶部栏单击事件 */
	protected View.OnClickListener actionBarItemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.head_left:
				onActionBarLeftClick();
				break;
			case R.id.head_right:
				onActionBarRightClick();
				break;
			default:
				break;
			}
		}
	};

	/** 顶部栏左边单击事件 */
	protected abstract void onActionBarLeftClick();

	/** 顶部栏右边单击事件 */
	protected abstract void onActionBarRightClick();

	/** 初始化变量 */
	protected abstract void initVariable();

	/** 初始化控件 */
	protected abstract void initView();

	/** 初始化数据 */
	protected abstract void initData();

	/** 初始化事件监听 */
	protected abstract void initListener();

	/** 显示加载Dialog */
	public void showProgress(String message)
	{
		// The dialog is created once and reused; later calls only replace its message.
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(message);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.setMessage(message);
		// A dialog that is already showing is dismissed first, so each call ends with the dialog
		// shown with the new message.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog.show();
	}

	/** 消除加载Dialog */
	public void hideProgress()
	{
		// Does nothing if showProgress was never called.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	/** 判断网络是否已经连接 */
	protected boolean isNetworkConnected(Context context)
	{
		// Shows a long toast on failure, so callers only need to check the returned boolean.
		if (!NetworkUtils.isNetworkConnected(context))
		{
			Toast.makeText(context, R.string.network_unconnected, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
