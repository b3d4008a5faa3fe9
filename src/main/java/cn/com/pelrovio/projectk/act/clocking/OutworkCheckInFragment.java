/*
 * Runs an outwork check-in screen. Once its view exists it loads the check-in place settings from
 * the server, then starts the app-wide location client with this fragment as listener, and the
 * first network-based fix fills the coordinates and address shown on screen. Tapping the photo
 * view launches the camera into a timestamped file, and a successful capture is shrunk, rotated
 * and shown. submit() posts the stored coordinates, the address and, when the place settings
 * require it, the photo, then opens CheckInStepThree with the returned check-in time. These steps
 * share state only through the fragment's fields, so submit() sends whatever the last fix and
 * capture left there.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.DateTools;
import cn.com.pelrovio.projectk.util.ImageUtils;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OutworkCheckInFragment extends Fragment implements View.OnClickListener, BDLocationListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "zj";
	private static final String HOUR_FORMAT = "YYYY-MM-DD hh:mm";
	/**
	 * Photos are written to this subfolder under the external storage root; onClick and
	 * startActionCamer both create the folder if it is missing.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/ProjectK/check_in/";
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to pick out the camera's
	 * result.
	 */
	private static final int REQUEST_CODE_CAMERA = 2;

	private static final int INTERVAL_MIN = 10;

	/**
	 * Set only after the camera returns RESULT_OK and the file exists, so submit() uploads only a
	 * file the capture step confirmed.
	 */
	public File mImageFile;

	private String mImagePath;
	/**
	 * Target file handed to the camera; it becomes mImageFile only on a successful capture.
	 */
	public File mImageTempFile;
	/**
	 * Becomes true once a network fix has been stored; the refresh button sets it back to false.
	 */
	protected boolean IS_LOCATION_SUCCESS = false;

	/**
	 * Check-in place settings parsed in loadData; their need_take_photo value decides whether the
	 * photo views are shown and whether the photo is uploaded.
	 */
	public Address mAddress;

	public String mLocationTime;

	private AQuery mAQuery;
	private BaseApplication mApplication;

	@ViewInject(R.id.check_in_step_two_userhead)
	private ImageView mImageView;
	@ViewInject(R.id.check_in_step_two_address)
	private TextView mTxtAddress;
	@ViewInject(R.id.check_in_step_two_time)
	private TextView mTxtTime;
	@ViewInject(R.id.check_in_step_one_txt_location)
	private TextView mTxtLocation;
	/**
	 * These three fields hold the last network fix. Until a fix arrives they keep their defaults
	 * (0.0 and null), and submit() sends them as they are.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mAddressValue;

	private String mLastLocationTime;

	@ViewInject(R.id.check_in_step_one_location_wrapper)
	private View mLocationWrapper;
	@ViewInject(R.id.check_in_location_progressbar)
	private View mLocationProgressBar;

	@ViewInject(R.id.check_in_step_two_membername)
	private TextView mTxtMembername;

	@ViewInject(R.id.check_in_img_location_arrow)
	private ImageView mImgLocationArrow;

	@ViewInject(R.id.checkk_in_step_one_progress_wrapper)
	private View mProgressWrapper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) {
			debug("OutWorkCheckInFragment onCreateView");
		}
		View view = inflater.inflate(R.layout.check_in_outwork, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (DEBUG) {
			debug("OutWorkCheckInFragment onViewCreated");
		}
		// Order matters: initVariable creates mAQuery and mApplication, which loadData and the
		// location steps use, and initListener needs getView(), which is set only once
		// onCreateView has returned.
		initVariable();
		initListener();
		loadData();
	}

	private void initListener() {
		mImageView.setOnClickListener(this);
		View refresh = getView().findViewById(R.id.check_in_txt_refresh);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(this);
	}

	public void submit() {
		ProgressBar_util.startProgressDialog(getActivity());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("longitude", mLongitude);
		params.put("latitude", mLatitude);
		params.put("sn", Basic_Util.getSN(getActivity()));
		params.put("address", mAddressValue);
		// The photo is sent only when a non-empty file exists and the place requires one
		// (need_take_photo == 1); because of short-circuiting, mAddress is read only when such a
		// file exists.
		if (mImageFile != null && mImageFile.length() != 0 && mAddress.getNeed_take_photo() == 1) {
			params.put("imgFile", mImageFile);
		}

		mAQuery.ajax("https://www.checkin-service.example/api/attendence/outwork_checkin", params, String.class,
				new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				ProgressBar_util.stopProgressDialog();
				Log.i(TAG, "result = " + object);
				Log.i(TAG, "code = " + status.getCode());
				try {
					if (status.getCode() == 200) {
						JSONObject result = null;
						// A body that fails to parse is retried without its first character; if
						// that also fails, the JSONException reaches the outer catch and the busy
						// toast is shown.
						try {
							result = new JSONObject(object);
						} catch (JSONException e) {
							result = new JSONObject(object.substring(1));
							e.printStackTrace();
						}

						// Success means an integer code of 0; any other code is passed as text to
						// ShowServiceMessage.
						if (result == null || result.getInt("code") != 0) {
							ShowServiceMessage.Show(getActivity(), result.getString("code"));
						} else {
							String checkin_time = result.getString("data");
							// An empty data string or "[]" leaves the fragment where it is.
							// Otherwise data must be an object holding checkin_time, or
							// getJSONObject throws into the busy toast below.
							if (null != checkin_time && !checkin_time.equals("") && !checkin_time.equals("[]")) {
								Intent intent = new Intent(getActivity(), CheckInStepThree.class);
								intent.putExtra("checkin_time", result.getJSONObject("data").getString("checkin_time"));
								startActivity(intent);
							}
						}
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void initVariable() {
		mAQuery = new AQuery(getActivity());
		mApplication = (BaseApplication) getActivity().getApplication();

	}

	/**
	 * 加载当前位置打卡地点信息
	 */
	private void loadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));

		// Sends only the login token; the data field of the response describes the check-in place.
		mAQuery.ajax("https://www.checkin-service.example//api/attendence/mobile_checkin/checkin_place", params,
				String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// The loading wrapper is hidden on every response, whether it succeeded or not.
				mProgressWrapper.setVisibility(View.GONE);
				debug("url = " + url);
				debug("status = " + status.getCode());
				debug("object = " + object);
				try {
					if (status.getCode() == 200) {
						JSONObject result;
						try {
							result = new JSONObject(object);
						} catch (JSONException e) {
							result = new JSONObject(object.substring(1));
						}
						// The code is compared as text, and getString turns a numeric 0 into "0",
						// so both forms pass. location() runs only after mAddress is stored,
						// because it reads mAddress.
						if (result != null && "0".equals(result.getString("code"))) {
							mAddress = Address.json2Obj(result.getString("data"));

							location();
						} else {
							ShowServiceMessage.Show(getActivity(), result.getString("code"));
						}
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					// Resource lookup failures are only printed here, with no toast.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void location() {
		mTxtMembername.setText(GlobalVar.UserInfo.member_name + "");
		// With need_take_photo == 0 the photo and photo-time views are hidden, so no capture can
		// be started.
		if (mAddress.getNeed_take_photo() == 0) {
			mImageView.setVisibility(View.GONE);
			mTxtTime.setVisibility(View.GONE);
		}
		// 开始定位

		mLocationWrapper.setVisibility(View.VISIBLE);
		mLocationProgressBar.setVisibility(View.VISIBLE);

		// The listener is registered only here, so the refresh button relies on loadData having
		// succeeded once before fixes can reach this fragment.
		mApplication.mLocationClient.registerLocationListener(this);
		mApplication.mLocationClient.start();

		// requestLocation is issued only when start() has left the client running.
		if (mApplication.mLocationClient.isStarted()) {
			mApplication.mLocationClient.requestLocation();
		}
	}

	void debug(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (DEBUG) {
			debug("OutWorkCheckInFragment onDetach");
		}
		// Removes this fragment from the client shared through the application, so fixes no longer
		// call into a detached fragment; the client itself is not stopped here.
		if (mApplication.mLocationClient != null) {
			mApplication.mLocationClient.unRegisterLocationListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_in_step_two_userhead:
			// Taking a photo needs mounted external storage; otherwise a toast asks the user to
			// check the SD card and no camera is launched.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File saveDir = new File(FILE_SAVEPATH);
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				startActionCamer();
			} else {
				Toast.makeText(getActivity(), "无法保存上传的图片，请检查SD卡是否挂载", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.check_in_txt_refresh:
			// 刷新位置
			IS_LOCATION_SUCCESS = false;

			mImgLocationArrow.setVisibility(View.GONE);

			mLocationWrapper.setVisibility(View.VISIBLE);
			mLocationProgressBar.setVisibility(View.VISIBLE);

			mTxtLocation.setText(getResources().getString(R.string.micro_new_get_location));

			mApplication.mLocationClient.start();
			if (mApplication.mLocationClient.isStarted()) {
				mApplication.mLocationClient.requestLocation();
			}
		}
	}

	/**
	 * 调用拍照
	 */
	private void startActionCamer() {
		File f = new File(FILE_SAVEPATH);
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
		}
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		// The name is check_int_ followed by the time in yyyyMMddHHmmss and .jpg, so two captures
		// within the same second share one path.
		String timpStamp = DateTools.getFormatDateTime(new Date(), "yyyyMMddHHmmss");
		String fileName = "check_int_" + timpStamp + ".jpg";

		mImagePath = FILE_SAVEPATH + fileName;
		mImageTempFile = new File(mImagePath);
		// EXTRA_OUTPUT makes the camera write the image to this file, which is why
		// onActivityResult reads the file and never uses the returned intent.
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageTempFile));
		startActivityForResult(getImageByCamera, REQUEST_CODE_CAMERA);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {

			Log.i(TAG, "locType = " + location.getLocType());

			// Only network-type fixes are used. Other fix types are logged and otherwise ignored,
			// and the client keeps running until a network fix arrives.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				IS_LOCATION_SUCCESS = true;

				mLocationProgressBar.setVisibility(View.GONE);

				mImgLocationArrow.setVisibility(View.VISIBLE);

				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				mAddressValue = location.getAddrStr();
				mLocationTime = location.getTime();
				mTxtLocation.setText("当前位置：" + mAddressValue);
				mTxtLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.location_arrows), null, null,
						null);

				// Stopping after the first accepted fix keeps later updates from overwriting the
				// shown position; refresh starts the client again.
				if (mApplication.mLocationClient.isStarted()) {
					mApplication.mLocationClient.stop();
				}

				mTxtAddress.setText("打卡位置:" + mAddressValue);

				// Builds diagnostic text only; it goes to the log and changes no state.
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
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					sb.append("\nspeed : ");
					sb.append(location.getSpeed());
					sb.append("\nsatellite : ");
					sb.append(location.getSatelliteNumber());
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					sb.append("\naddr : ");
					sb.append(location.getAddrStr());
				}
				Log.i(TAG, "-->" + sb.toString());
			}
		}
	}

	@Override
	public void onReceivePoi(BDLocation location) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture leaves mImageFile as it was, so an earlier photo stays
		// selected.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				if (null != mImageTempFile && mImageTempFile.exists()) {
					mImageFile = mImageTempFile;
					mImagePath = mImageTempFile.getPath();
					// The rotation angle is read before the thumbnail step rewrites the file at
					// the same path.
					int degree = ImageUtils.readPictureDegree(mImagePath);// 读取图片旋转角度
					try {
						// Overwrites the capture in place with a thumbnail sized from half the
						// screen width, so the file later uploaded is this version. On IOException
						// the original file is kept and the method carries on.
						ImageUtils.createImageThumbnail(getActivity(), mImagePath, mImagePath,
								Basic_Util.getScreenWidth(getActivity()) / 2, 90);
					} catch (IOException e) {
						e.printStackTrace();
					}

					Bitmap cbitmap = BitmapFactory.decodeFile(mImagePath);
					// The angle read earlier is applied to the decoded bitmap for the on-screen
					// preview.
					Bitmap newbitmap = ImageUtils.rotaingImageView(degree, cbitmap);

					mImageView.setImageBitmap(newbitmap);
					// The photo time shown is when the result arrived, in the default time zone,
					// formatted with HOUR_FORMAT.
					DateTime dateTime = DateTime.now(TimeZone.getDefault());
					mTxtTime.setText("拍照时间:" + dateTime.format(HOUR_FORMAT, Locale.getDefault()));
				}
				break;

			}
		}
	}
}
