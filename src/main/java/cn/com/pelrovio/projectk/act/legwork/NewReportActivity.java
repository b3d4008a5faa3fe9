/*
 * Screen for writing a field report: the user types text, attaches up to four photos and waits for
 * a network location fix. The right action-bar button then validates the form and posts everything
 * as a multipart request. Photos live in mUploadFiles, which the grid adapter renders directly;
 * the add and delete methods keep one empty plus-icon slot at the end while fewer than four photos
 * are attached and each thumbnail is non-null. The activity listens to the application's shared
 * Baidu location client and fills latitude, longitude and address from a network fix. A successful
 * submit posts an event on the Otto bus and closes the screen.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.util.DisplayUtil;
import cn.com.pelrovio.projectk.util.ImageUtils;
import cn.com.pelrovio.projectk.util.NetworkUtils;
import cn.com.pelrovio.projectk.util.SelectImageUtils;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.otto.Produce;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewReportActivity extends LegWorkBaseActivity 
	implements BDLocationListener{

	/**
	 * Caps the number of mUploadFiles entries, counting the plus slot, so with four photos the
	 * plus slot is dropped.
	 */
	private static final int MAX_UPLOAD_SIZE = 4;

	private BaseApplication mApplication;
	private GridView mUploadGrid;
	private TextView mTxtAddress;
	private TextView mTxtRefresh;
	private EditText mEditContent;


	/**
	 * Each entry is either a photo path with its thumbnail, or an empty entry with both fields
	 * null that renders as the plus icon.
	 */
	private List<UploadFile> mUploadFiles = new ArrayList<NewReportActivity.UploadFile>();

	/**
	 * These stay 0.0 until a network fix arrives. checkForm blocks submitting while the address is
	 * still empty.
	 */
	private double mLatitude;
	private double mLongitude;

	@Override
	protected void initView() {
		mUploadGrid = getView(R.id.upload_gridview);
		mTxtAddress = getView(R.id.new_report_txt_address);
		mTxtRefresh = getView(R.id.new_report_txt_refresh);
		mEditContent = getView(R.id.new_report_edit_content);
	}

	@Override
	protected void initVariable() {
		mApplication = BaseApplication.getInstance();
		// Seeds the plus slot so the grid has a cell to tap before any photo is added.
		mUploadFiles.add(new UploadFile());// 初始化，第一个总是+的图标
	}

	@Override
	protected void initData() {
		// This needs the grid from initView and mApplication from initVariable to be set already.
		mUploadGrid.setAdapter(mGridviewAdapter);

		// The client belongs to the application and is shared, which is why onDestroy removes this
		// listener again.
		mApplication.mLocationClient.registerLocationListener(this);
		
		location();
	}

	@Override
	protected void initListener() {
		mUploadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A cell with no path is the plus slot and opens the picker. Tapping any photo
				// cell removes that photo at once, with no confirmation.
				String imgPath = mUploadFiles.get(position).imgPath;
				if (imgPath == null || imgPath.equals("")) {
					SelectImageUtils.showSelectImageDialog(NewReportActivity.this, false, 1);
				}else {
					delUploadFile(position);
				}
			}
		});

		mTxtRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				location();
			}
		});
	}

	@Override
	protected void onActionBarLeftClick() {
		finish();
	}

	@Override
	protected void onActionBarRightClick() {
		// submit runs only when every check passes.
		if (checkForm()) {
			submit();
		}
	}

	@Override
	protected void setActionBarTitle(TextView headView) {
		headView.setText("写报告");
	}

	@Override
	protected int getActionBarLeftImageResource() {
		return R.drawable.pub_back;
	}

	@Override
	protected int getActionBarRightImageResource() {
		return R.drawable.icon_btn_confrim_btn_selector;
	}

	@Override
	protected int getContentView() {
		return R.layout.new_report_layout;
	}

	private void submit() {

		// Both request callbacks hide this progress dialog.
		showProgress("提交中...");

		RequestParams params = new RequestParams();
		params.addBodyParameter("token", Login_util.getInstance().getToken(this));
		params.addBodyParameter("content", mEditContent.getText().toString());
		params.addBodyParameter("address", mTxtAddress.getText().toString());
		params.addBodyParameter("longitude", String.valueOf(mLongitude));
		params.addBodyParameter("latitude", String.valueOf(mLatitude));

		for (int i = 0; i < mUploadFiles.size(); i++) {
			UploadFile uploadFile = mUploadFiles.get(i);
			if (uploadFile.imgPath != null && !uploadFile.imgPath.equals("")) {
				// Field names follow list positions, starting at File1. Because the plus slot is
				// last, the photos take consecutive names: two photos plus the plus slot send
				// File1 and File2.
				params.addBodyParameter("File" + (i + 1), new File(uploadFile.imgPath));
			}
		}

		// Sets the cache expiry to zero on the shared HttpUtils instance before sending this POST.
		mApplication.getHttpUtils().configCurrentHttpCacheExpiry(0);
		mApplication.getHttpUtils().send(HttpRequest.HttpMethod.POST, "https://www.attendance-app.example/api/outwork/report/report_do",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String info) {
						hideProgress();
						Log.i("legwork", "NewReportActivity onFailure="+info);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						hideProgress();
						// HTTP 200 is required before the body is parsed; any other status is
						// reported as no network. JSON code 0 means success. Other codes go to
						// ShowServiceMessage as text, and a malformed body only prints the stack
						// trace.
						if (info != null && info.statusCode == 200) {
							Log.i("legwork", "NewReportActivity result="+info.result);
							try {
								JSONObject jsonObject = new JSONObject(info.result);
								if (jsonObject.getInt("code") == 0) {
									Toast.makeText(NewReportActivity.this, "提交成功",
											Toast.LENGTH_LONG).show();
									// Tells bus subscribers that a new report exists before the
									// screen closes.
									BusProvider.getInstance().post(onNewReportEvent());
									NewReportActivity.this.finish();
								}else {
									ShowServiceMessage.Show(NewReportActivity.this,
											jsonObject.getString("code"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else {
							Toast.makeText(
									NewReportActivity.this,
									getResources().getString(
											R.string.network_unconnected),
											Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * The checks run in a fixed order and only the first failure is shown: network first, then a
	 * non-empty address (which only a location fix fills), then non-blank content, then at least
	 * one photo.
	 */
	private boolean checkForm() {
		boolean result = false;

		if (!NetworkUtils.isNetworkConnected(NewReportActivity.this)) {
			Toast.makeText(this, R.string.network_unconnected,
					Toast.LENGTH_LONG).show();
		} else {

			if (TextUtils.isEmpty(mTxtAddress.getText().toString())) {
				Toast.makeText(this, "请等待定位完成",
						Toast.LENGTH_LONG).show();
			} else {

				if (!TextUtils.isEmpty(mEditContent.getText().toString()
						.trim())) {

					// The loop stops at the first slot that has a path. Reaching the last index
					// without finding one means there is no photo. Example: [plus] alone fails at
					// i=0, while [photo, plus] breaks at i=0.
					for (int i = 0; i < mUploadFiles.size(); i++) {
						UploadFile file = mUploadFiles.get(i);
						if (file.imgPath != null && !file.imgPath.equals("")) {
							break;
						}else if (i == mUploadFiles.size() - 1) {
							Toast.makeText(NewReportActivity.this, "请上传至少一张照片",
									Toast.LENGTH_LONG).show();
							return result;
						}
					}
					result = true;
				} else {
					Toast.makeText(this, "请输入汇报情况", Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		return result;
	}

	/**
	 * Request codes 2 (camera) and 4 (album) each resolve an image path sized against the screen
	 * width, make a thumbnail and pass both to addUploadFile. A cancelled result or a null path
	 * changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 2:// 拍照上传
			if (resultCode == RESULT_OK) {
				String imagePath = SelectImageUtils.getCameraImagePath(
						NewReportActivity.this, data, DisplayUtil.getScreenWidth(NewReportActivity.this));
				if (imagePath != null) {
					Bitmap bitmap = getThumbBitmap(imagePath);// 获取缩略图
					addUploadFile(imagePath, bitmap);
				}
			}
			break;
		case 4:// 选择系统相冊上传
			if (resultCode == RESULT_OK) {
				String imagePath = SelectImageUtils.getPhotoImagePath(
						NewReportActivity.this, data, DisplayUtil.getScreenWidth(NewReportActivity.this));
				if (imagePath != null) {
					Bitmap bitmap = getThumbBitmap(imagePath);// 获取缩略图
					addUploadFile(imagePath, bitmap);
				}
			}
			break;
		}
	}

	/**
	 * Both bounds read the same dimension resource, truncated to whole pixels by the int cast.
	 */
	private Bitmap getThumbBitmap(String imagePath) {
		return ImageUtils.loadImgThumbnail(
				imagePath,
				(int) getResources().getDimension(
						R.dimen.upload_new_report_image_width),
						(int) getResources().getDimension(
								R.dimen.upload_new_report_image_width));
	}

	private void compressImage(String fromPath, String savePath)
			throws IOException {
		ImageUtils.createImageThumbnail(NewReportActivity.this, fromPath,
				savePath, DisplayUtil.getScreenWidth(NewReportActivity.this), 85);
	}

	/**
	 * After the photo is removed, a plus slot is appended only when none remains, which happens
	 * when the list was full. Example: removing one of four photos leaves three photos and brings
	 * the plus slot back.
	 */
	private void delUploadFile(int position) {
		mUploadFiles.remove(position);
		boolean noDefaultIcon = true;
		for (UploadFile uploadFile : mUploadFiles) {
			if (uploadFile.bitmap == null) {
				noDefaultIcon = false;
				break;
			}
		}
		if (noDefaultIcon) {
			mUploadFiles.add(new UploadFile());
		}
		mGridviewAdapter.notifyDataSetChanged();
	}

	/**
	 * The photo goes into the slot whose bitmap is null, which is the plus slot. A new plus slot
	 * is appended only while the list is under MAX_UPLOAD_SIZE. Example: three photos plus the
	 * plus slot become four photos with no new plus slot.
	 */
	private void addUploadFile(String imagePath, Bitmap bitmap) {
		for (UploadFile uploadFile : mUploadFiles) {
			if (uploadFile.bitmap == null) {
				uploadFile.imgPath = imagePath;
				uploadFile.bitmap = bitmap;
			}
		}
		if (mUploadFiles.size() < MAX_UPLOAD_SIZE) {
			mUploadFiles.add(new UploadFile());
		}
		mGridviewAdapter.notifyDataSetChanged();
	}

	private class UploadFile {
		String imgPath;
		Bitmap bitmap;
	}

	private BaseAdapter mGridviewAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each cell is inflated fresh. Entries with a path show their thumbnail and the delete
			// badge; the plus entry shows the add drawable.
			View view = LayoutInflater.from(NewReportActivity.this).inflate(
					R.layout.upload_image, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			ImageView imgDel = (ImageView) view.findViewById(R.id.img_del);

			UploadFile uploadFile = getItem(position);
			if (uploadFile.imgPath != null && !uploadFile.equals("")) {
				imageView.setImageBitmap(uploadFile.bitmap);
				imgDel.setVisibility(View.VISIBLE);
			} else {
				imageView.setImageResource(R.drawable.bottona_tianjia);
				imgDel.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public UploadFile getItem(int position) {
			return mUploadFiles.get(position);
		}

		@Override
		public int getCount() {
			return mUploadFiles.size();
		}
	};
	//定位相关
	private static boolean IS_LOCATION_SUCCESS = false;

	/**
	 * Clears the flag, starts the shared client and asks for a fix only if the client reports
	 * started. The result arrives in onReceiveLocation; the refresh text calls this again.
	 */
	private void location(){	

		IS_LOCATION_SUCCESS = false;

		mApplication.mLocationClient.start();
		if (mApplication.mLocationClient.isStarted()){
			mApplication.mLocationClient.requestLocation();
		}
	}
	@Override
	public void onReceivePoi(BDLocation poiLocation) {

	}

	@Override
	public void onReceiveLocation(BDLocation location) {

		if (location != null){ 
			Log.i("legwork", "locType = " + location.getLocType());
			// Only network-type results are taken. Any other type leaves the fields unchanged and
			// the client running.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation ){
				IS_LOCATION_SUCCESS = true;
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				mTxtAddress.setText(location.getAddrStr());
				// Stopping the client after a fix means a new fix needs another location() call,
				// for example from the refresh text.
				if(mApplication.mLocationClient.isStarted()){
					mApplication.mLocationClient.stop();
				}

				// This summary is only written to the log.
				StringBuffer sb = new StringBuffer(256);
				sb.append("time : ");
				sb.append(location.getTime());
				sb.append("\nerror code : ");
				sb.append(location.getLocType());
				sb.append("\nlatitude : ");
				sb.append(location.getLatitude());
				sb.append("\nlontitude : ");
				sb.append(location.getLongitude());
				sb.append("\nradius : ");
				sb.append(location.getRadius());
				if (location.getLocType() == BDLocation.TypeGpsLocation){
					sb.append("\nspeed : ");
					sb.append(location.getSpeed());
					sb.append("\nsatellite : ");
					sb.append(location.getSatelliteNumber());
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
					sb.append("\naddr : ");
					sb.append(location.getAddrStr());
				}
				Log.i("legwork", "-->"+sb.toString());
			}
		}		
	
	}
	/**
	 * As an Otto producer, this supplies an event object to subscribers while the activity is
	 * registered on the bus. submit also posts a fresh object directly after a success.
	 */
	@Produce
	public Object onNewReportEvent(){
		return new Object();
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregistering keeps the application-wide client from calling back into a destroyed
    	// activity.
    	if (mApplication.mLocationClient != null) {
    		mApplication.mLocationClient.unRegisterLocationListener(this);
		}
    }
}
