/*
 * Base for the outwork fragments, following the same hook order as LegWorkBaseActivity but started
 * from onViewCreated. Before the hooks run, it stores the host activity, the BaseApplication
 * instance and an HttpRequestService built on the application's HttpUtils, so subclasses can issue
 * requests from initData. After the action bar is set up, a non-zero getSubId clears that
 * sub-page's notifications under LegWorkActivity.LEGWORK_APP_ID. It also carries a progress dialog
 * and a no-data view that is inflated on first use.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.util.NotificationUtil;

public abstract class LegWorkBaseFragment extends Fragment
{
	protected FragmentActivity mActivity;
	protected BaseApplication mApplication;
	protected View mRootView;
	protected ViewStub mStubNoData;
	protected View mNoDataView;
	protected boolean mIsInflate;
	protected HttpRequestService mRequestService;

	public LegWorkBaseFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the layout params of the layout's root element are not
		// resolved against the container.
		mRootView = inflater.inflate(getContentView(), null);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mActivity = getActivity();
		mApplication = BaseApplication.getInstance();
		// Each view creation builds a new service, and its constructor sets the expiry of the
		// application's shared HttpUtils to 0.
		mRequestService = new HttpRequestService(mActivity, mApplication.getHttpUtils());
		initVariable();
		initView();
		initData();
		initListener();
		initActionBar();
		// A sub id of 0 means the page has no notifications of its own to clear.
		if (getSubId() != 0)
			NotificationUtil.getInstance(mActivity).clearNotification(LegWorkActivity.LEGWORK_APP_ID, getSubId());
	}

	protected abstract int getSubId();

	/** 获取主视图 */
	protected abstract int getContentView();

	protected ImageView mActionBarLeft;
	protected TextView mActionBarTitle;
	protected ImageView mActionBarRight;

	/** 顶部栏初始化 */
	protected void initActionBar()
	{
		mActionBarLeft = getView(R.id.head_left, mRootView);
		mActionBarRight = getView(R.id.head_right, mRootView);
		mActionBarTitle = getView(R.id.head_title, mRootView);

		// Layouts without a head bar are allowed: if the left or right head view is missing, the
		// title, images and click listeners are all skipped. The title view is not checked, so
		// setActionBarTitle receives null when only that view is absent.
		if (mActionBarLeft == null || mActionBarRight == null)
			return;
		setActionBarTitle(mActionBarTitle);

		int leftImgRes = getActionBarLeftImageResource();
		int rightImgRes = getActionBarRightImageResource();

		if (leftImgRes != 0)
		{
			mActionBarLeft.setImageResource(leftImgRes);
			if (leftImgRes == R.drawable.pub_back)
				mActionBarLeft.setBackgroundResource(R.drawable.back_img_selector);
		} else
			mActionBarLeft.setVisibility(View.GONE);

		if (rightImgRes != 0)
		{
			mActionBarRight.setImageResource(rightImgRes);
		} else
			mActionBarRight.setVisibility(View.GONE);

		mActionBarLeft.setOnClickListener(actionBarItemClickListener);
		mActionBarRight.setOnClickListener(actionBarItemClickListener);
	}

	protected <T> T getView(int id, View view)
	{
		return (T) view.findViewById(id);
	}

	protected abstract int getActionBarLeftImageResource();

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

	private android.app.ProgressDialog mProgressDialog;

	/** 显示加载Dialog */
	protected void showProgress()
	{
		// A null message keeps whatever text the dialog showed last.
		showProgress(null);
	}

	/** 显示加载Dialog */
	protected void showProgress(String message)
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new android.app.ProgressDialog(mActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(message);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
		}
		if (message != null)
			mProgressDialog.setMessage(message);
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog.show();
	}

	/** 消除加载Dialog */
	protected void hideProgress()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	protected void showNoDataView()
	{
		// mStubNoData must be assigned by the subclass before the first call. A ViewStub can be
		// inflated only once, so mIsInflate stops later calls from inflating it again, and
		// mNoDataView is left as it is.
		if (!mIsInflate)
		{
			mNoDataView = mStubNoData.inflate();
			mIsInflate = true;
		}
	}
}
