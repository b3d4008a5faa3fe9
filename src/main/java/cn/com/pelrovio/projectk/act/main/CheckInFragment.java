/*
 * Runs a check-in screen. It first fetches the check-in places and rules (allowed range, whether a
 * photo is required) from the server. Once they arrive, it starts a location request. A network
 * fix stores the device's coordinates and computes the distance from the device to every place.
 * The user picks a place, may take a photo through the camera app, and taps the title button,
 * which checks every precondition before sending the check-in. The callbacks share `mAddress`,
 * `mPlace`, the last coordinates, `mImageFile` and `IS_LOCATION_SUCCESS`, so the required order
 * is: config loaded, then location fix, then submit.
 */
package cn.com.pelrovio.projectk.act.main;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.clocking.Address;
import cn.com.pelrovio.projectk.act.clocking.CheckInStepOneListAdapter;
import cn.com.pelrovio.projectk.act.clocking.CheckInStepThree;
import cn.com.pelrovio.projectk.act.clocking.ConfirmDialog;
import cn.com.pelrovio.projectk.act.clocking.ListViewUtility;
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

public class CheckInFragment extends Fragment implements View.OnClickListener, BDLocationListener
{

	@ViewInject(R.id.check_in_step_one_location_wrapper)private View mLocationWrapper;
	@ViewInject(R.id.check_in_step_one_txt_location)private TextView mTxtLocation;
	@ViewInject(R.id.check_in_location_progressbar)private View mLocationProgressBar;
	@ViewInject(R.id.check_in_step_listview)private ListView mListView;
	@ViewInject(R.id.check_in_step_two_userhead)private ImageView mImageView;
	@ViewInject(R.id.checkk_in_step_one_progress_wrapper)private View mProgressWrapper;
	
	@ViewInject(R.id.check_in_step_two_membername)private TextView mTxtMembername;
	@ViewInject(R.id.check_in_range)private TextView mTxtRange;
	@ViewInject(R.id.check_in_step_two_time)private TextView mTxtTime;
	
	@ViewInject(R.id.check_in_step_two_address)private TextView mTxtAddress;
	@ViewInject(R.id.check_in_current_distance)private TextView mTxtDistance;
	
	@ViewInject(R.id.title_right)private ImageButton mTitleRight;
	
	@ViewInject(R.id.check_in_img_location_arrow)private ImageView mImgLocationArrow;
	@ViewInject(R.id.check_in_txt_refresh)private TextView mTxtRefreshLoc;
	
	/**
	 * Matched in `onActivityResult` to recognise the photo returned by the camera app.
	 */
	private static final int REQUEST_CODE_CAMERA = 2;
	
	private BaseApplication mApplication;
	private AQuery mAQuery;
	private String mAddressValue;
	private String mLastLocationTime;
	
	private String mImagePath;
	/**
	 * Created before the camera is launched, so it is non-null even when the photo is cancelled;
	 * callers test `length() != 0` to know a picture was actually written.
	 */
	public File mImageFile;
	/**
	 * Together with `mLongitude`, the latest network fix; stays 0.0 until the first one arrives,
	 * and is sent by `submit` when no place is selected.
	 */
	private double mLatitude;
	
	private double mLongitude;
	public String mLocationTime;
	
	
	/**
	 * Server configuration with the place list, allowed distance and photo flag; null until
	 * `loadData` succeeds, which the title button checks.
	 */
	public Address mAddress;
	/**
	 * Evaluated once when the class loads, from the external storage root; photos are saved under
	 * it.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ProjectK/check_in/";

	private static final int INTERVAL_MIN = 10;
	private static final String TAG = "zj";
	/**
	 * Gates only `debug()`; the submit callback and a few other spots log through `Log.i`
	 * regardless.
	 */
	private static final boolean DEBUG = true;
	
	private CheckInStepOneListAdapter mAdapter;
	/**
	 * date4j pattern used for the photo-time label in `onActivityResult`.
	 */
	private static final String HOUR_FORMAT="YYYY-MM-DD hh:mm";

	/**
	 * The place chosen in the list, set only by an item click; null means nothing chosen yet.
	 */
	protected Address.Place mPlace;
	
	
	/**
	 * Set only after a network-type fix and cleared by the refresh button; check-in is refused
	 * while it is false.
	 */
	protected boolean IS_LOCATION_SUCCESS = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.main_checkin_layout, container, false);
		// Must run before any injected view is touched, so it comes right after inflation.
		ViewUtils.inject(this, view);
		debug("CheckInFragment onCreateView");
		return view;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		debug("CheckInFragment onViewCreated");
		// `initVariable` must come first because `loadData` uses `mAQuery` and `location` uses
		// `mApplication`.
		initVariable();
		initData();
		initListener();
	}

	private void initListener()
	{
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
			{
				// Clears every item first so exactly one place ends up selected.
				for(int i=0;i<mAdapter.getCount();i++)
				{
					mAdapter.getItem(i).setSelected(false);;
				}
				
				mPlace = mAdapter.getItem(position);
				mPlace.setSelected(true);
				mAdapter.notifyDataSetChanged();
				// A zero distance leaves the label untouched.
				if(mPlace.getDistance() != 0){
					mTxtDistance.setText("当前距离:"+mPlace.getDistance());
					// For example, a distance of 350 against an allowed 300 turns the label red;
					// 250 keeps it black.
					if(mPlace.getDistance()  > mAddress.getCheckin_distance()){
						mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.red));
					}else{
						mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.clocking_font_color_black));
					}
				}
			}
		});
		
		mImageView.setOnClickListener(this);
		mTxtRefreshLoc.setOnClickListener(this);
		mTitleRight.setOnClickListener(this);
	}
	
	private void initData()
	{
		loadData();
	}
	
	private void loadData()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		mAQuery.ajax("https://www.checkin-server.example/api/kaoqin/mobile_checkin/checkin_place", params, String.class, new AjaxCallback<String>()
		{
			@Override
			public void callback(String url, String object, AjaxStatus status)
			{
				// Hidden whatever the outcome, so the spinner never stays after a reply.
				mProgressWrapper.setVisibility(View.GONE);
				
				debug("url = " + url);
				debug("status = " + status.getCode());
				debug("object = " + object);
				JSONObject json = null;
				try
				{
					if (status.getCode() == 200)
					{
						try
						{
							json = new JSONObject(object);
						} catch (JSONException e)
						{
							// Retries without the first character; if that also fails, the outer
							// catch only prints the error.
							json = new JSONObject(object.substring(1));
						}
						
						// Here the code is compared as the string "0", while `submit` reads it
						// with `getInt`.
						if (json != null && "0".equals(json.getString("code")))
						{
							mAddress = Address.json2Obj(json.getString("data"));
							mAdapter = new CheckInStepOneListAdapter(getActivity(), mAddress.getPlace_list());
							mListView.setAdapter(mAdapter);
							ListViewUtility.setListviewHeightBasedOnChildren(mListView);
							// With no places, the range label is hidden and a later submit sends
							// place id "0".
							if(mAddress.getPlace_list().size() == 0){
								mTxtRange.setVisibility(View.GONE);
							}
							// Location starts only now because `location` reads `mAddress` for the
							// range and photo rules, and each fix walks its place list.
							location();
						}else{
							ShowServiceMessage.Show(getActivity(), json.getString("code"));
						}
					} else
					{
						Toast.makeText(getActivity(),
								getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Sends the check-in with the token, place or raw coordinates, device SN and optional photo.
	 * On code 0 with a non-empty `data`, it opens `CheckInStepThree` with `data.checkin_time`;
	 * other codes go to `ShowServiceMessage`, and HTTP or JSON failures show the busy toast.
	 */
	@SuppressWarnings("unused")
	public void submit()
	{
		ProgressBar_util.startProgressDialog(getActivity());
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		
		// With no selection the device's own fix is sent with place id "0"; otherwise the selected
		// place's stored coordinates are sent instead of the device's.
		if(mPlace == null){
			params.put("checkin_place_id", "0");
			params.put("longitude", String.valueOf(mLongitude));
			params.put("latitude", String.valueOf(mLatitude));
		}else{
			params.put("checkin_place_id", mPlace.getCheckin_place_id());
			params.put("longitude", mPlace.getLongitude());
			params.put("latitude", mPlace.getLatitude());
		}
		
		params.put("sn", Basic_Util.getSN(getActivity()));
		
		// The photo is attached only when it is non-empty and the config requires one.
		if (mImageFile != null && mImageFile.length() != 0)
		{
			if(mAddress.getNeed_take_photo() == 1)
			{
				params.put("imgFile", mImageFile);
			}
		}
		mAQuery.ajax("https://www.checkin-server.example/api/kaoqin/mobile_checkin", params, String.class,
				new AjaxCallback<String>()
				{
					@Override
					public void callback(String url, String object, AjaxStatus status)
					{
						ProgressBar_util.stopProgressDialog();
						Log.i(TAG, "result = " + object);
						Log.i(TAG, "code = " + status.getCode());
						JSONObject json = null;
						try
						{
							if (status.getCode() == 200)
							{
									
									try
									{
										json = new JSONObject(object);
									} catch (JSONException e)
									{
										json = new JSONObject(object.substring(1));
										e.printStackTrace();
									}
									
									if (json != null && json.getInt("code") == 0)
									{
										String checkin_time = json.getString("data");
										// `data` is checked against empty and "[]" as a string
										// first, then read as an object to extract `checkin_time`.
										if(null != checkin_time && !checkin_time.equals("") && !checkin_time.equals("[]"))
										{
											Intent intent = new Intent(getActivity(), CheckInStepThree.class);
											intent.putExtra("checkin_time", json.getJSONObject("data").getString("checkin_time"));
											startActivity(intent);
										}
									}
									else
									{
										ShowServiceMessage.Show(getActivity(), json.getString("code"));
									}
							} 
							else
							{
								Toast.makeText(getActivity(),
										getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
							}
						} catch (Resources.NotFoundException e)
						{
							// Resource and JSON failures are reported the same way as a non-200
							// status.
							e.printStackTrace();
							Toast.makeText(getActivity(),
									getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
							
						} catch (JSONException e)
						{
							e.printStackTrace();
							Toast.makeText(getActivity(),
									getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
						}
					}

				});
	}

	private void initVariable()
	{
		// The AQuery is bound to the host activity; the two network calls share it.
		mAQuery = new AQuery(getActivity());
		mApplication = (BaseApplication) getActivity().getApplication();
	}

	private void location()
	{
		// Concatenating with "" shows the text "null" if the member name is null.
		mTxtMembername.setText(GlobalVar.UserInfo.member_name+"");
		mTxtRange.setText("有效范围:"+mAddress.getCheckin_distance()+"米");
		if(mAddress.getNeed_take_photo() == 0){
			mImageView.setVisibility(View.GONE);
			mTxtTime.setVisibility(View.GONE);
		}
		
		mLocationWrapper.setVisibility(View.VISIBLE);
		mLocationProgressBar.setVisibility(View.VISIBLE);
		// Registered before `start` so the first result reaches this fragment; `onDestroy`
		// unregisters it.
		mApplication.mLocationClient.registerLocationListener(this); // 注册监听函数
		mApplication.mLocationClient.start();

		// `requestLocation` is issued only when the client reports it has started.
		if (mApplication.mLocationClient.isStarted())
		{
			mApplication.mLocationClient.requestLocation();
		}
	}

	void debug(String msg)
	{
		if (DEBUG)
			Log.i(TAG, msg);
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters so the application-wide client stops calling back into a destroyed fragment.
		if (mApplication.mLocationClient != null)
			mApplication.mLocationClient.unRegisterLocationListener(this);
		super.onDestroy();
		debug("CheckInFragment onDestroy");
	}
	@Override
	public void onPause()
	{
		super.onPause();
		debug("CheckInFragment onPause");
	}
	@Override
	public void onResume()
	{
		super.onResume();
		debug("CheckInFragment onResume");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		debug("CheckInFragment onAttach");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		debug("CheckInFragment onDetach");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		debug("CheckInFragment onStart");
	}

	private void calculateDistance()
	{
		// Writes each distance into the place objects held by `mAddress`, which the list and
		// `mPlace` later read.
		for(int i=0;i<mAddress.getPlace_list().size();i++)
		{
			Address.Place p = mAddress.getPlace_list().get(i);
			
			float distance = AMapUtil.computeDistanceAndBearing(mLatitude, mLongitude, p.getLatitude(), p.getLongitude());
			p.setmDistance(distance);
			debug("address = "+p.getAddress() + " ,距离 = "+distance);
		}
	}
	
	private int double2Int(double x)
	{
		return Integer.valueOf(String.valueOf(x).replace(".", ""));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.check_in_txt_refresh:
				// Blocks check-in until a fresh fix arrives and shows the spinner again.
				IS_LOCATION_SUCCESS = false;
				mImgLocationArrow.setVisibility(View.GONE);
				mLocationWrapper.setVisibility(View.VISIBLE);
				mLocationProgressBar.setVisibility(View.VISIBLE);
				mTxtLocation.setText(getResources().getString(R.string.micro_new_get_location));
				mApplication.mLocationClient.start();
				if (mApplication.mLocationClient.isStarted())
				{
					mApplication.mLocationClient.requestLocation();
				}
				break;
			case R.id.check_in_step_two_userhead:
					// The photo is written to external storage, so nothing happens without mounted
					// media.
					String sdStatus = Environment.getExternalStorageState();
					if (!Environment.MEDIA_MOUNTED.equals(sdStatus))
					{
						Toast.makeText(getActivity(), "无法保存上传的图片，请检查SD卡是否挂载", Toast.LENGTH_LONG).show();
						return;
					}
					
					File saveDir = new File(FILE_SAVEPATH);
					if (!saveDir.exists())
					{
						saveDir.mkdirs();
					}
					startActionCamer();
				
				break;
				
			case R.id.title_right:
				// Checks run in order: location fix, loaded config, chosen place, distance, photo,
				// then network. The first failure shows a message and stops.
				if(!IS_LOCATION_SUCCESS){
					Toast.makeText(getActivity(), "亲，定位成功后才能打卡", Toast.LENGTH_LONG).show();
					break;
				}
				if(mAddress == null){
					Toast.makeText(getActivity(), "亲，请等待刷新完成", Toast.LENGTH_LONG).show();
					break;
				}
				// Place and range checks apply only when places exist; with none, the check-in
				// goes out with place id "0".
				if(mAddress.getPlace_list() != null && mAddress.getPlace_list().size() != 0 ){
					if(mPlace == null){
						Toast.makeText(getActivity(), "亲，请选择一个打卡位置再打卡", Toast.LENGTH_LONG).show();
						break;
					}
					// For example, 350 against an allowed 300 opens `ConfirmDialog` and does not
					// submit.
					if(mPlace.getDistance() > mAddress.getCheckin_distance()){
		                Intent intent = new Intent(getActivity(), ConfirmDialog.class);
		                intent.putExtra("distance","抱歉！请到预设范围"+mAddress.getCheckin_distance()+"米内重新打卡");
		                startActivity(intent);
		                break;
					}
				}
				 
				if(mAddress.getNeed_take_photo() == 1){
					if(mImageFile == null || mImageFile.length() == 0)
					{
						Toast.makeText(getActivity(), "亲，请点击下方拍照按钮拍照后再打卡", Toast.LENGTH_LONG).show();
						break;
					}
				}
				if (!Basic_Util.isNetworkConnected(getActivity()))
				{
					Toast.makeText(getActivity(), "网络未连接!", Toast.LENGTH_LONG).show();
					break;
				}

				submit();
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the save folder if needed, then points `mImageFile` at a new timestamped JPEG path.
	 * It then launches the camera app, telling it to write the full picture to that file.
	 */
	private void startActionCamer()
	{
		File file = new File(FILE_SAVEPATH);
		if (!file.exists() || !file.isDirectory())
		{
			file.mkdirs();
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The 14-digit timestamp gives each shot its own name, such as
		// check_int_<yyyyMMddHHmmss>.jpg.
		String timpStamp = DateTools.getFormatDateTime(new Date(), "yyyyMMddHHmmss");
		String fileName = "check_int_" + timpStamp + ".jpg";
		mImagePath = FILE_SAVEPATH + fileName;
		mImageFile = new File(mImagePath);
		// With `EXTRA_OUTPUT` the image arrives in the file, not in the result intent, so
		// `onActivityResult` reads the file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}
	
	@Override
	public void onReceiveLocation(BDLocation location)
	{
		if (location != null)
		{
			Log.i(TAG, "locType = " + location.getLocType());
			// 只处理网络定位成功的结果(161)
			if (location.getLocType() != BDLocation.TypeNetWorkLocation)
				return;
			// Only a network-type fix gets here; any other type returns early, leaving the spinner
			// showing and the flag false.
			IS_LOCATION_SUCCESS = true;
			mTxtRefreshLoc.setVisibility(View.VISIBLE);
			mLocationProgressBar.setVisibility(View.GONE);
			mImgLocationArrow.setVisibility(View.VISIBLE);
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mAddressValue = location.getAddrStr();
			mLocationTime = location.getTime();
			mTxtLocation.setText("当前位置："+mAddressValue);
			mTxtLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.location_arrows), null, null, null);
			debug("地址1 ---------> " + mAddressValue + " " + "时间");
			// The client is stopped after one accepted fix, so each refresh yields a single
			// update.
			if (mApplication.mLocationClient.isStarted())
			{
				mApplication.mLocationClient.stop();
			}
			// Distances are recomputed before the selected place's label is refreshed below.
			calculateDistance();
			
			mTxtAddress.setText("打卡位置:"+mAddressValue);
			// Before any selection only the address label is updated.
			if(mPlace != null)
			{
				mTxtDistance.setText("当前距离:"+mPlace.getDistance());
				
				if(mPlace.getDistance() > mAddress.getCheckin_distance()){
					
					mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.red));
				}else{
					mTxtDistance.setTextColor(getActivity().getResources().getColor(R.color.clocking_font_color_black));
				}
			}
		}
	}
	
	@Override
	public void onReceivePoi(BDLocation poiLocation)
	{

	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "CheckInFragment onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot fails this check, leaving `mImageFile` empty, which the title button
		// rejects.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_CODE_CAMERA:
					if (mImageFile != null && mImageFile.exists())
					{
						mImagePath = mImageFile.getPath();
						// Rotation is read from the original file before the thumbnail call
						// rewrites the same path.
						int degree = ImageUtils.readPictureDegree(mImagePath);
						try
						{
							// Source and target are the same path, so the saved photo is replaced
							// by a thumbnail scaled to half the screen width.
							ImageUtils.createImageThumbnail(getActivity(), mImagePath, mImagePath,
									Basic_Util.getScreenWidth(getActivity()) / 2, 80);
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						Bitmap cbitmap = BitmapFactory.decodeFile(mImagePath);
						// The decoded bitmap is rotated by the stored degree before display.
						Bitmap newbitmap = ImageUtils.rotaingImageView(degree, cbitmap);
						mImageView.setImageBitmap(newbitmap);
						
						// The label shows when the result returned, not a time stored in the
						// photo.
						DateTime dateTime = DateTime.now(TimeZone.getDefault());
						mTxtTime.setText("拍照时间:"+dateTime.format(HOUR_FORMAT,Locale.getDefault()));
					}

					break;
				
				default:
					break;
			}
		}
	}
}
