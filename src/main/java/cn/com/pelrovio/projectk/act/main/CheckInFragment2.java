/*
 * Runs the check-in screen. It loads the user's allowed check-in places from the server, then
 * starts the application's shared location client. On the first network location fix it measures
 * the distance to each place and pre-selects the nearest one. The submit button checks, in order,
 * that a location fix exists, that places have loaded, that the chosen place is within range, that
 * a required photo exists and that the network is up, and only then posts the check-in. State is
 * shared across the async callbacks through mAddress, mPlace and the stored coordinates. mAddress
 * must be set before location() runs, because onReceiveLocation iterates its place list.
 */
package cn.com.pelrovio.projectk.act.main;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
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
import cn.com.pelrovio.projectk.act.clocking.Address;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.kaoqin.CheckInStepThree;
import cn.com.pelrovio.projectk.act.kaoqin.ConfirmDialog;
import cn.com.pelrovio.projectk.act.schedule2.AddressListActivity;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.AMapUtil;
import cn.com.pelrovio.projectk.util.Basic_Util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInFragment2 extends Fragment implements View.OnClickListener,
		BDLocationListener, ImageChooserListener {
 
	private final static int REQUEST_CODE_CAMERA = 2;
	/**
	 * The path is built once, when the class is loaded, from the external storage root at that
	 * time.
	 */
	private final static String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/ProjectK/check_in/";
	private View mRootView;
	@ViewInject(R.id.imageViewThumb)
	private ImageView mImgPrevious;
	@ViewInject(R.id.img_camera)
	private ImageView mImgCamera;
	@ViewInject(R.id.clocking_head_right)
	private ImageView mImgRight;
	@ViewInject(R.id.progress_wrapper)
	private View mProgressWrapper;
	@ViewInject(R.id.location_wrapper)
	private View mLocationWrapper;
	@ViewInject(R.id.txt_location)
	private TextView mTxtLocation;
	@ViewInject(R.id.txt_select_address)
	private TextView mTxtAdress;
	@ViewInject(R.id.txt_membername)
	private TextView mTxtMemberName;
	@ViewInject(R.id.txt_range)
	private TextView mTxtRange;
	@ViewInject(R.id.txt_distance)
	private TextView mTxtDistance;
	private AQuery mAQuery;
	private MainActivity mClockingAct;
	private BaseApplication mApplication;
	private String mImagePath;
	private double mLatitude, mLongitude;
	private String mAddressValue;
	/**
	 * Stays null until loadData gets a successful reply, and every click handler checks for that.
	 * It holds the place list, the allowed distance and whether a photo is required.
	 */
	public Address mAddress;

	private static final String TAG = "zj";
	private static final boolean DEBUG = true;
	public File mImageFile;
	public String mLocationTime;
	/**
	 * Becomes true only when a network-type fix has arrived in onReceiveLocation, and it is never
	 * reset in this class.
	 */
	protected boolean IS_LOCATION_SUCCESS = false;
	private static final String HOUR_FORMAT = "YYYY-MM-DD hh:mm";
	/**
	 * The place the check-in is made against. It stays null when the server returns no places, and
	 * submit then sends place id "0" with the device's own coordinates.
	 */
	protected Address.Place mPlace;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Passing a null root means the layout's root parameters are not applied against the
		// container.
		mRootView = inflater.inflate(R.layout.main_checkin_fragment_layout,
				null);
		// Fills every @ViewInject field from the inflated view, so all of those fields are null
		// until this line runs.
		ViewUtils.inject(this, mRootView);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initVariable must come first, because loadData inside initData needs mAQuery and
		// mApplication.
		initVariable();
		initData();
		initListener();
	}

	@Override
	public void onDestroyView() {
		// The location client belongs to the application and outlives this fragment. Unregistering
		// here stops fixes from reaching views that no longer exist.
		mApplication.mLocationClient.unRegisterLocationListener(this);
		super.onDestroyView();
	}

	private void initListener() {
		mTxtAdress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAddress == null) {
					Toast.makeText(getActivity(),
							R.string.toast_wait_address_loading,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(getActivity(), AddressListActivity.class);
				intent.putExtra("place", mAddress.getPlace_list());
				// Request code 8888 is used for the address picker. onFragmentResult reads the
				// chosen place back from a "place" extra.
				startActivityForResult(intent, 8888);
			}
		});
		mImgCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAddress == null) {
					Toast.makeText(getActivity(),
							R.string.toast_wait_address_loading,
							Toast.LENGTH_LONG).show();
				} else if (mAddress.getNeed_take_photo() == 0) {
					Toast.makeText(getActivity(), R.string.toast_nophoto,
							Toast.LENGTH_LONG).show();
				} else if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getActivity(), R.string.toast_nosd,
							Toast.LENGTH_LONG).show();
				} else {
					// Capture is delegated to the hosting MainActivity, which initVariable cast
					// from getActivity().
					mClockingAct.takePicture1();
				}
			}
		});
		mImgRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!IS_LOCATION_SUCCESS) {
					Toast.makeText(getActivity(),
							R.string.toast_check_prompt_5, Toast.LENGTH_LONG)
							.show();
				} else if (mAddress == null) {
					Toast.makeText(getActivity(),
							R.string.toast_check_prompt_6, Toast.LENGTH_LONG)
							.show();
				} else {
					// An empty list means the server allows checking in from any position, so the
					// distance check is skipped and mPlace stays null.
					if (mAddress.getPlace_list() == null|| mAddress.getPlace_list().size()==0) {
						
					} else {
						if (mPlace == null) {
							Toast.makeText(getActivity(),
									R.string.toast_check_prompt_7,
									Toast.LENGTH_LONG).show();
							return;
						}
						// Example: with a limit of 300 and a selected place 450 away, the
						// ConfirmDialog shows the formatted limit and nothing is submitted.
						if (mPlace.getDistance()>mAddress.getCheckin_distance()) {
							Intent intent = new Intent(getActivity(),
									ConfirmDialog.class);
							intent.putExtra(
									"distance",
									String.format(
											getString(R.string.toast_check_prompt_8),
											mAddress.getCheckin_distance()));
							startActivity(intent);
							return;
						}
						
					}
					// The photo is checked only after the range check has passed. A file of zero
					// length counts as no photo.
					if (mAddress.getNeed_take_photo() == 1&& (mImageFile == null || mImageFile.length() == 0)) {
						Toast.makeText(getActivity(),
								R.string.toast_check_prompt_9,
								Toast.LENGTH_LONG).show();

					} else if (!Basic_Util.isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(), R.string.toast_net_error,
								Toast.LENGTH_LONG).show();
					} else {
						submit();
					}
				}
			}

		});
	}

	/**
	 * data must carry an Address.Place under "place", because it is dereferenced immediately.
	 */
	public void onFragmentResult(Intent data) {
		mPlace = (Address.Place) data.getSerializableExtra("place");
		// intValue truncates the float, so 123.9 is shown as 123. autoSelectPlace instead shows
		// the raw float.
		mTxtDistance.setText(getActivity().getString(R.string.current_distance)+((Float)mPlace.getDistance()).intValue()+(getActivity().getString(R.string.meter)));
		mTxtAdress.setText(mPlace.getAddress());
	}

	private void initVariable() {
		mAQuery = new AQuery(getActivity());
		mClockingAct = (MainActivity) getActivity();
		mApplication = (BaseApplication) getActivity().getApplication();
	}

	private void initData() {
		// A version of 0 shows a notice and loads nothing. mAddress then stays null, and every
		// button keeps showing its "still loading" prompt.
		if (GlobalVar.UserInfo.kaoqin_version == 0) {
			Toast.makeText(getActivity(), "尚未安装考勤插件，暂时不能打卡",
					Toast.LENGTH_SHORT).show();
		} else {
			loadData();
		}
	}

	private void loadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		String token = Login_util.getInstance().getToken(getActivity());
		params.put("token", token);
		String url = null;
		// The version picks which server API family serves the place list. submit makes the same
		// choice.
		if (GlobalVar.UserInfo.kaoqin_version == 1) {
			url = "https://www.checkin-service.example//api/attendence/mobile_checkin/checkin_place";
		} else if (GlobalVar.UserInfo.kaoqin_version == 2) {
			url = "https://www.checkin-service.example/api/kaoqin/mobile_checkin/checkin_place";
		}
		mAQuery.ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				debug("url = " + url);
				debug("object = " + object);
				try {
					if (status.getCode() == 200) {
						JSONObject jsonObject;
						try {
							// If the second parse below also fails, its JSONException reaches the
							// outer catch and is only printed.
							jsonObject = new JSONObject(object);
						} catch (JSONException e) {
							// retry without the first character of the response
							jsonObject = new JSONObject(object.substring(1));
						}

						// The code field is compared as the string "0". Any other code goes to
						// ShowServiceMessage.
						if ("0".equals(jsonObject.getString("code"))) {
							mAddress = Address.json2Obj(jsonObject
									.getString("data"));
							if (mAddress.getPlace_list().size() == 0) {
								mTxtRange.setText(R.string.any_position);
								mTxtDistance.setText(R.string.nothing);
								// With no places there is nothing to pick, so the address picker
								// is disabled.
								mTxtAdress.setEnabled(false);
								mTxtAdress.setText(R.string.toast_check_prompt_1);
							} else {

								mTxtRange.setText(getActivity().getString(
										R.string.effective_range)
										+ mAddress.getCheckin_distance()
										+ getActivity().getString(
												R.string.meter));
							}
							mTxtMemberName
									.setText(GlobalVar.UserInfo.member_name
											+ "");

							// Location starts only after mAddress has been assigned, and
							// onReceiveLocation relies on that.
							location();
						} else {
							ShowServiceMessage.Show(getActivity(),
									jsonObject.getString("code"));
						}
					} else {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.toast_servers_busy),
								Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void submit() {
		// The dialog is stopped at the start of the callback, so it stays up for the whole
		// request.
		ProgressBar_util.startProgressDialog(getActivity());
		HashMap<String, Object> params = new HashMap<String, Object>();
		final String token = Login_util.getInstance().getToken(getActivity());
		params.put("token", token);
		params.put("address", mAddressValue);
		// With no selected place the device's raw fix is sent. Otherwise the place's own stored
		// coordinates are sent in place of the device's. The address text is always the device's
		// reverse-geocoded string.
		if (mPlace == null) {
			params.put("checkin_place_id", "0");
			params.put("longitude", mLongitude + "");
			params.put("latitude", mLatitude + "");
		}else {
			params.put("checkin_place_id", mPlace.getCheckin_place_id());
			params.put("longitude", mPlace.getLongitude());
			params.put("latitude", mPlace.getLatitude());
		}
		String sn = Basic_Util.getSN(getActivity());
		params.put("sn", sn);
		// The file is attached only when the server requires a photo. A photo taken when one is
		// not required is never sent.
		if (mImageFile != null && mImageFile.length() != 0
				&& mAddress.getNeed_take_photo() == 1) {
			params.put("imgFile", mImageFile);
		}
		String url;
		if (GlobalVar.UserInfo.kaoqin_version == 1) {
			url = "https://www.checkin-service.example/api/attendence/mobile_checkin";
		} else if (GlobalVar.UserInfo.kaoqin_version == 2) {
			url = "https://www.checkin-service.example/api/kaoqin/mobile_checkin";
		} else {
			Toast.makeText(getActivity(), "尚未安装考勤插件，暂时不能打卡",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mAQuery.ajax(url, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				ProgressBar_util.stopProgressDialog();
				Log.i("zj", "result = " + object);
				Log.i("zj", "code = " + status.getCode());
				try {
					if (status.getCode() == 200) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(object);
						} catch (JSONException e) {
							jsonObject = new JSONObject(object.substring(1));
							e.printStackTrace();
						}
						if (jsonObject != null) {
							// getInt also accepts a numeric string, so both 0 and "0" count as
							// success.
							if (jsonObject.getInt("code") == 0) {
								String checkin_time = jsonObject.getString("data");
								// An empty string or "[]" as data means no follow-up screen.
								// Otherwise data is read as an object and its checkin_time is
								// passed to CheckInStepThree.
								if (checkin_time != null
										&& !checkin_time.equals("")
										&& !checkin_time.equals("[]")) {
									Intent intent = new Intent(getActivity(),
											CheckInStepThree.class);
									intent.putExtra("checkin_time", jsonObject
											.getJSONObject("data").getString(
													"checkin_time"));
									startActivity(intent);
								}
							} else {
								ShowServiceMessage.Show(getActivity(),
										jsonObject.getString("code"));
							}
						}

					} else {
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.toast_servers_busy),
								Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.toast_servers_busy),
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				} catch (JSONException e) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.toast_servers_busy),
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		
		if (location != null) {
			Log.i("zj", "locType = " + location.getLocType());
			// Only network-type fixes are accepted. Other fix types are logged and ignored, so
			// IS_LOCATION_SUCCESS stays false and the progress view stays visible.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				IS_LOCATION_SUCCESS = true;
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				mAddressValue = location.getAddrStr();
				mLocationTime = location.getTime();
				mTxtLocation.setText(mAddressValue);
				mProgressWrapper.setVisibility(View.GONE);
				// Stopping the client after the first accepted fix makes this a single-shot
				// location.
				if (mApplication.mLocationClient.isStarted()) {
					mApplication.mLocationClient.stop();
				}
				// The distances must be computed first, because autoSelectPlace reads them.
				calculateDistance();
				autoSelectPlace();
			}
		}
	}

	/**
	 * Stores each place's distance from the current fix on the Place object itself.
	 * autoSelectPlace and the range check in the submit handler read it from there.
	 */
	private void calculateDistance() {
		for (int i = 0; i < mAddress.getPlace_list().size(); i++) {
			Address.Place place = mAddress.getPlace_list().get(i);
			float distance = AMapUtil.computeDistanceAndBearing(mLatitude,
					mLongitude, place.getLatitude(), place.getLongitude());
			place.setmDistance(distance);
			debug("address = "+place.getAddress()+" ,距离 = "+distance);
		}
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Picks the place with the smallest distance. Because of the >= test, ties keep the earlier
	 * place. For example, distances 500, 120 and 120 select the second place.
	 */
	private void autoSelectPlace() {
		if (mAddress.getPlace_list().size() == 0) {
			
		}else {
			float distence = 0;
			for (Address.Place place : mAddress.getPlace_list()) {
				if (distence == 0) {
					distence = place.getDistance();
					mPlace = place;
					continue;
				}
				if (place.getDistance() >= distence) {
					
				}else {
					mPlace = place;
					distence = place.getDistance();
				}
			}
			// getString needs an attached fragment, and the fix may arrive after the fragment has
			// been detached.
			if (isAdded()) {
				String  distanceStr = getString(R.string.current_distance) + mPlace.getDistance()+getString(R.string.meter) ;
				mTxtDistance.setText(distanceStr);
				mTxtAdress.setText(mPlace.getAddress());
			}
			
		}
	}

	/**
	 * Registers this fragment with the shared client every time loadData succeeds. requestLocation
	 * is sent only if start() has put the client into the started state.
	 */
	private void location() {
		int need_take_photo = mAddress.getNeed_take_photo();
		mLocationWrapper.setVisibility(View.VISIBLE);
		mApplication.mLocationClient.registerLocationListener(this);
		mApplication.mLocationClient.start();
		if (mApplication.mLocationClient.isStarted()) {
			mApplication.mLocationClient.requestLocation();
		}
	}

	@Override
	public void onError(final String reason) {
		// The chooser may report from a background thread, so the Toast is posted to the UI
		// thread.
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					// The small thumbnail file, not the full image, becomes mImageFile. That is
					// the file submit checks and uploads.
					mImagePath = image.getFileThumbnailSmall().toString();
					mImageFile = new File(mImagePath);
					Toast.makeText(getActivity(),
							R.string.toast_check_prompt_2, Toast.LENGTH_LONG)
							.show();
					mImgPrevious.setImageURI(Uri.parse(mImageFile.toString()));
					mImgPrevious.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Logs under the "zj" tag only while the DEBUG constant is true.
	 */
	void debug(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}
}
