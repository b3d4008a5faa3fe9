/*
 * Runs the check-in screen. It first fetches the allowed check-in places from the server and fills
 * the list. It then starts the shared location client, and on a network fix it computes each
 * place's distance from the device. The user can pick one place, refresh the location, or take a
 * photo, which is compressed, rotated and previewed on return. submit posts the chosen place, or
 * the raw device coordinates when none is picked, plus the photo when required, and on success
 * opens CheckInStepThree with the returned check-in time. mAddress is set only by the place
 * request, and location() and calculateDistance read it.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.AMapUtil;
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

/**
 * Fragment that is both the click handler for the photo and refresh views and the location
 * listener registered on the application's location client.
 */
public class CheckInFragment extends Fragment implements View.OnClickListener, BDLocationListener{
	private static final String TAG = "zj"; 
	private static final boolean DEBUG = true;
	/**
	 * Pattern handed to date4j DateTime.format to stamp the photo time shown under the preview.
	 */
	private static final String HOUR_FORMAT = "YYYY-MM-DD hh:mm"; 
	/**
	 * Photo directory on external storage; it ends with a slash so file names are appended
	 * directly in startActionCamer.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProjectK/check_in/";  //保存Image的目录名 
	private static final int INTERVAL_MIN = 10;
	
	@ViewInject(R.id.check_in_step_listview)
	private ListView mListView;
	@ViewInject(R.id.check_in_step_one_txt_location)
	private TextView mTxtLocation;
	
	@ViewInject(R.id.check_in_step_two_userhead)
	private ImageView mImageView;
	/**
	 * File the camera app is told to write to; submit uploads it only when it has content and the
	 * place data requires a photo.
	 */
	public File mImageFile;
	/**
	 * Server place data parsed in loadData; null until that request succeeds.
	 */
	public Address mAddress;
	@ViewInject(R.id.checkk_in_step_one_progress_wrapper)
	private View mProgressWrapper;
	@ViewInject(R.id.check_in_current_distance)
	private TextView mTxtDistance;
	@ViewInject(R.id.check_in_step_one_location_wrapper)
	private View mLocationWrapper;
	@ViewInject(R.id.check_in_location_progressbar)
	private View mLocationProgressBar;
	@ViewInject(R.id.check_in_range)
	private TextView mTxtRange;
	@ViewInject(R.id.check_in_step_two_time)
	private TextView mTxtTime;
	@ViewInject(R.id.check_in_step_two_address)
	private TextView mTxtAddress;
	@ViewInject(R.id.check_in_step_two_membername)
	private TextView mTxtMembername;
	@ViewInject(R.id.check_in_txt_refresh)
	private TextView mTxtRefreshLoc;
	@ViewInject(R.id.check_in_img_location_arrow)
	private ImageView mImgLocationArrow;
	
	/**
	 * Place the user tapped in the list; while null, submit sends place id "0" with the device
	 * coordinates instead.
	 */
	public Address.Place mPlace;
	private CheckInStepOneListAdapter mAdapter;
	private String mLastLocationTime;
	private static final int REQUEST_CODE_CAMERA = 2;
	private String mImagePath;
	private BaseApplication mApplication;
	private AQuery mAQuery;
	public String mLocationTime;
	private double mLongitude;
	private double mLatitude;
	private String mAddressValue;
	/**
	 * Set true only when a network-type fix arrives in onReceiveLocation, and reset to false when
	 * the user asks for a refresh.
	 */
	public boolean IS_LOCATION_SUCCESS = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.check_in_step_one, container, false);
		ViewUtils.inject(this, view);
		debug("CheckInFragment onCreateView");
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		debug("CheckInFragment onViewCreated");
		// initVariable must run first, because loadData calls mAQuery and location() uses
		// mApplication.
		initVariable();
		initData();
		initListener();
	}

	private void initListener(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// 只保留当前点击的地点为选中状态
				for (int i=0;i<mAdapter.getCount();i++) {
					mAdapter.getItem(i).setSelected(false);
				}
				
				mPlace = mAdapter.getItem(position);
				mPlace.setSelected(true);
				mAdapter.notifyDataSetChanged();
				
				// A place whose distance is 0 leaves the distance label as it was.
				if (mPlace.getDistance() != 0) {
					mTxtDistance.setText("当前距离:" + mPlace.getDistance());
					// Beyond the allowed radius the label turns red, e.g. 350 against a
					// checkin_distance of 300; a distance equal to the radius stays black.
					if(mPlace.getDistance() > mAddress.getCheckin_distance()){
						mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.red));
					}else {
						mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.clocking_font_color_black));
					}
				}
			}
		});
		
		mImageView.setOnClickListener(this);
		mTxtRefreshLoc.setOnClickListener(this);
	}
	
	
	private void initData(){
		loadData();
	}
	
	private void loadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		
		// Requests the list of allowed places with the login token; the callback fills the list
		// and then starts locating.
		mAQuery.ajax("https://www.attendance.example//api/attendence/mobile_checkin/checkin_place", params, String.class,new AjaxCallback<String>(){
			
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// The loading view is hidden whatever the outcome of the request.
				mProgressWrapper.setVisibility(View.GONE);
				debug("url = "+url);
				debug("status = "+status.getCode());
				debug("object = "+object);
				
				try {
					if (status.getCode() == 200) {
						JSONObject jsonObject;
						// If the body does not parse, it is retried without its first character,
						// e.g. a stray character before the opening brace; a second failure
						// reaches the outer JSONException catch and shows the busy toast.
						try {
							jsonObject = new JSONObject(object);
						} catch (org.json.JSONException e) {
							jsonObject = new JSONObject(object.substring(1));
						}
						// The code is compared here as the string "0"; any other code is handed to
						// ShowServiceMessage.
						if (jsonObject != null && "0".equals(jsonObject.getString("code"))) {
							mAddress = Address.json2Obj(jsonObject.getString("data"));
							mAdapter = new CheckInStepOneListAdapter(getActivity(), mAddress.getPlace_list());
							mListView.setAdapter(mAdapter);
							// Resizes the list to the total height of its rows.
							ListViewUtility.setListviewHeightBasedOnChildren(mListView);
							// With no places there is no radius to show, so the range label is
							// hidden.
							if (mAddress.getPlace_list().size() == 0) {
								mTxtRange.setVisibility(View.GONE);
							}
							// Locating starts only after mAddress exists, because the location
							// callback computes distances over its place list.
							location();
						} else {
							ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
						}
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy),Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_servers_busy),Toast.LENGTH_LONG).show();
				}
			}
		});      
	}	
	
	/**
	 * Posts the check-in and, on code 0 with a non-empty data value, opens CheckInStepThree; the
	 * progress dialog started here is stopped at the top of the callback.
	 */
	public void submit(){
		ProgressBar_util.startProgressDialog(getActivity());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		
		if (mPlace == null) {
			params.put("checkin_place_id", "0");
			// The device coordinates from the last accepted fix are used; before any fix, both
			// fields are still 0.0.
			params.put("longitude", String.valueOf(mLongitude));
			params.put("latitude", String.valueOf(mLatitude));
		} else {
			// With a place selected, the place's own coordinates are sent, not the device's.
			params.put("checkin_place_id", mPlace.getCheckin_place_id());
			params.put("longitude", mPlace.getLongitude());
			params.put("latitude", mPlace.getLatitude());
		}
		
		params.put("sn", Basic_Util.getSN(getActivity()));
		// File.length() is 0 for a missing file, so a cancelled or failed shot is not attached;
		// need_take_photo must be 1.
		if (mImageFile!= null && mImageFile.length() != 0 && mAddress.getNeed_take_photo() == 1) {
			params.put("imgFile", mImageFile);
		}
		
		mAQuery.ajax("https://www.attendance.example/api/attendence/mobile_checkin", params, String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String result, AjaxStatus status) {
				ProgressBar_util.stopProgressDialog();
				
				Log.i(TAG, "result = "+result);
				Log.i(TAG, "code = "+status.getCode());
				
				try {
					if (status.getCode() == 200) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
						} catch (JSONException e) {
							// Same retry as in loadData: skip the first character and parse again.
							jsonObject = new JSONObject(result.substring(1));
							e.printStackTrace();
						}
						// Unlike loadData, the code is read here as an int.
						if (jsonObject != null && jsonObject.getInt("code") == 0) {
							String checkin_time = jsonObject.getString("data");
							// An empty data value or "[]" ends silently with no navigation; if
							// data is not an object, getJSONObject throws and the busy toast is
							// shown.
							if (checkin_time != null && !checkin_time.equals("") && !checkin_time.equals("[]")) {
								Intent intent = new Intent(getActivity(), CheckInStepThree.class);
								intent.putExtra("checkin_time", jsonObject.getJSONObject("data").getString("checkin_time"));
								startActivity(intent);
							}
						} else {
							ShowServiceMessage.Show(getActivity(),jsonObject.getString("code"));
						}
					} else {
						Toast.makeText(getActivity(),  getResources().getString(R.string.toast_servers_busy),Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),  getResources().getString(R.string.toast_servers_busy),Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),  getResources().getString(R.string.toast_servers_busy),Toast.LENGTH_LONG).show();
				}
			}
		});
	
	}

	private void initVariable(){
		mAQuery = new AQuery(getActivity());
		// The application object owns the shared location client used by location() and the
		// refresh button.
		mApplication = (BaseApplication)getActivity().getApplication();
	}
	
	/**
	 * Fills the labels from mAddress, hides the photo views when no photo is needed, and starts
	 * locating with this fragment as the listener.
	 */
	private void  location(){
		mTxtMembername.setText(GlobalVar.UserInfo.member_name+"");
		mTxtRange.setText("有效范围:"+mAddress.getCheckin_distance()+"米");
		
		if (mAddress.getNeed_take_photo() == 0) {
			mImageView.setVisibility(View.GONE);
			mTxtTime.setVisibility(View.GONE);
		}
		
		// 开始定位
		mLocationWrapper.setVisibility(View.VISIBLE);
		mLocationProgressBar.setVisibility(View.VISIBLE);
		// This registration is undone in onDestroy; the refresh button relies on it already being
		// in place.
		mApplication.mLocationClient.registerLocationListener(this);
		mApplication.mLocationClient.start();
		
		// A location is requested only if the client reports that it has started.
		if (mApplication.mLocationClient.isStarted()) {
			mApplication.mLocationClient.requestLocation();
		}
	}
	
	
	

	/**
	 * Logs under the tag "zj" while DEBUG is true.
	 */
	void debug(String msg) {
		if (!DEBUG) {
			return;
		}
		
		Log.i(TAG, msg);
	}
	
	@Override
	public void onDestroy() {
		// Unregistering stops the application-wide client from calling back into this destroyed
		// fragment.
		if (mApplication.mLocationClient != null) {
			mApplication.mLocationClient.unRegisterLocationListener(this);
		}
		super.onDestroy();
		debug("CheckInFragment onDestroy");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		debug("CheckInFragment onPause");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		debug("CheckInFragment onResume");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		debug("CheckInFragment onAttach");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		debug("CheckInFragment onDetach");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		debug("CheckInFragment onStart");
	}
	
	
	/**
	 * Stores on each place its distance from the latest device fix (mLatitude, mLongitude), as
	 * returned by AMapUtil.computeDistanceAndBearing.
	 */
	private void calculateDistance(){
		for (int i = 0; i < mAddress.getPlace_list().size(); i++) {
			Address. Place place = mAddress.getPlace_list().get(i);
			float distance = AMapUtil.computeDistanceAndBearing(mLatitude, mLongitude, place.getLatitude(),place.getLongitude());
			place.setmDistance(distance);
			debug("address = "+place.getAddress()+" ,距离 = "+distance);
		}
	}
	
	private int double2Int(double x) {
		return Integer.valueOf(String.valueOf(x).replace(".", ""));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_in_step_two_userhead:
			 // The photo is written to external storage, so taking one needs mounted media.
			 if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
   	    		   //创建图片保存目录
   	    		   File file = new File(FILE_SAVEPATH);
   	    		   if (!file.exists()) {
   	    			   file.mkdirs();
   	    		   }
   	    		   //开启摄像头
   	    		   startActionCamer();
   	       } else {
   	    	   Toast.makeText(getActivity(), "无法保存上传的图片，请检查SD卡是否挂载", Toast.LENGTH_LONG).show();
   	       }
			break;
			
		case R.id.check_in_txt_refresh:
			// The listener is already registered by location(), so the refresh only restarts the
			// client and shows the progress state again.
			IS_LOCATION_SUCCESS = false;
			mImgLocationArrow.setVisibility(View.GONE);
			
			mLocationWrapper.setVisibility(View.VISIBLE);
			mLocationProgressBar.setVisibility(View.VISIBLE);
			mTxtLocation.setText(getResources().getString(R.string.micro_new_get_location));
			mApplication.mLocationClient.start();
			
			if (mApplication.mLocationClient.isStarted()) {
				mApplication.mLocationClient.requestLocation();
			}
			
			break;
			
		default:
			break;
		}
	}
	    
	
	//开启摄像头
	private void startActionCamer(){
		// Recreates the directory if it was removed after the check in onClick.
		File file = new File(FILE_SAVEPATH);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The name carries a second-level timestamp, so two shots within the same second share one
		// file.
		String timpStamp = DateTools.getFormatDateTime(new Date(), "yyyyMMddHHmmss");
		String fileName = "check_int_"+timpStamp+".jpg";
		mImagePath = FILE_SAVEPATH + fileName;
		mImageFile = new File(mImagePath);
		
		// EXTRA_OUTPUT makes the camera app write the full image to mImageFile, which is why
		// onActivityResult reads that file and ignores the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (null != location) {
			Log.i("zj", "locType = "+location.getLocType());
            // Only network-type fixes are accepted; any other type is ignored and the client keeps
            // running until a network fix or a refresh.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
            	IS_LOCATION_SUCCESS = true;
            	
            	mTxtRefreshLoc.setVisibility(View.VISIBLE);
            	
            	mLocationProgressBar.setVisibility(View.GONE);
            	mImgLocationArrow.setVisibility(View.VISIBLE);
            	
            	this.mLatitude = location.getLatitude();
	    		this.mLongitude = location.getLongitude();
	    		this.mAddressValue = location.getAddrStr();
	    		this.mLocationTime = location.getTime();
	    		
				mTxtLocation.setText("当前位置："+mAddressValue);
				mTxtLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.location_arrows), null, null,null);
				debug("地址1 ---------> " + mAddressValue + " 时间");
		
				// The client is stopped after the first accepted fix; a new fix needs the refresh
				// button.
				if (mApplication.mLocationClient.isStarted()) {
					mApplication.mLocationClient.stop();
				}
				
				// Distances are recomputed from the new coordinates before the selected place's
				// distance is shown again.
				calculateDistance();
				
				mTxtAddress.setText("打卡位置:"+mAddressValue);
				// Repeats the list-click colouring so the selected place reflects the new fix.
				if (mPlace != null) {
					mTxtDistance.setText("当前距离:" + mPlace.getDistance());
					if(mPlace.getDistance() > mAddress.getCheckin_distance()){
						mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.red));
					}else {
						mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.clocking_font_color_black));
					}
				}
			}
        }
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		
	}
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i(TAG, "CheckInFragment onActivityResult");
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A cancelled capture returns a result other than RESULT_OK and leaves the preview
    	// unchanged.
    	if(resultCode  == Activity.RESULT_OK){
    	    switch(requestCode){
    		case REQUEST_CODE_CAMERA:
    	    		if(mImageFile != null && mImageFile.exists()){
    	    			mImagePath = mImageFile.getPath();
    	    			// The orientation is read from the original file before the compression
    	    			// below overwrites it.
    	    			final int digree = ImageUtils.readPictureDegree(mImagePath);
    	    			try {
    	    				//压缩图片并覆盖原图片
    	    				ImageUtils.createImageThumbnail(getActivity(), mImagePath, mImagePath, Basic_Util.getScreenWidth(getActivity())/2, 80);
						} catch (IOException e) {
							e.printStackTrace();
						}
    	    			// Decodes the compressed file that now sits at mImagePath, not the
    	    			// full-size capture.
    	    			final Bitmap cbitmap = BitmapFactory.decodeFile(mImagePath);
    	    			// Applies the saved rotation so the preview shows the photo upright.
    	    			final Bitmap newbitmap = ImageUtils.rotaingImageView(digree, cbitmap);
    			        mImageView.setImageBitmap(newbitmap);
    			        
    			        // The photo time is the current time in the default zone, taken when the
    			        // result arrives.
    			        DateTime dateTime = DateTime.now(TimeZone.getDefault());
    			        mTxtTime.setText("拍照时间:"+dateTime.format(HOUR_FORMAT, Locale.getDefault()));
    	    		}
    	    		
    			break;
    	    	default:
    			break;
    	    }

    	}
    }
    
}
