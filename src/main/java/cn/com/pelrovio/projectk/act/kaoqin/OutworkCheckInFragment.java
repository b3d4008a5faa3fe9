/*
 * Runs an out-of-office check-in screen. It fetches the check-in place settings, starts the
 * application-wide location client and waits for a network fix, lets the user take an optional
 * photo, then posts position, address and photo. loadData's callback stores the settings in
 * mAddress and calls location(). onReceiveLocation fills the coordinate and address fields that
 * submit reads, so a submit before any fix sends default values. The photo passes from
 * startActionCamer to onActivityResult through mImageTempFile, which becomes mImageFile only after
 * the camera reports success.
 */
package cn.com.pelrovio.projectk.act.kaoqin;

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
import cn.com.pelrovio.projectk.act.clocking.CheckInStepThree;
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

/**
 * Handles clicks on the photo and refresh views, and receives fixes from the location client that
 * location() registers it on.
 */
public class OutworkCheckInFragment extends Fragment implements View.OnClickListener,BDLocationListener {

    private static final boolean DEBUG=true;
    protected boolean IS_LOCATION_SUCCESS = false;
    private static final String TAG = "zj";
    /**
     * These are date4j format tokens for DateTime.format in onActivityResult, not SimpleDateFormat
     * letters.
     */
    private static final String HOUR_FORMAT="YYYY-MM-DD hh:mm";

    /**
     * Built once when the class loads. The trailing slash lets a bare file name be appended
     * directly in startActionCamer.
     */
    private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/ProjectK/check_in/";

    private static final int REQUEST_CODE_CAMERA = 2;

    @ViewInject(R.id.check_in_step_two_userhead)
    private ImageView mImageView;
    @ViewInject(R.id.check_in_img_location_arrow)
    private ImageView mImgLocationArrow;
    @ViewInject(R.id.check_in_step_one_txt_location)
    private TextView mTxtLocation;
    @ViewInject(R.id.check_in_step_two_address)
    private TextView mTxtAddress;
    @ViewInject(R.id.check_in_step_two_time)
    private TextView mTxtTime;
    @ViewInject(R.id.check_in_step_two_membername)
    private TextView mTxtMembername;

    @ViewInject(R.id.check_in_step_one_location_wrapper)
    private View mLocationWrapper;
    @ViewInject(R.id.check_in_location_progressbar)
    private View mLocationProgressBar;

    @ViewInject(R.id.checkk_in_step_one_progress_wrapper)
    private View mProgressWrapper;

    /**
     * The coordinates stay at 0.0, and the address at null, until onReceiveLocation accepts a
     * network fix; submit sends whatever they hold.
     */
    private double mLatitude;
    private double mLongitude;
    private String mAddressValue;
    public String mLocationTime;
    private String mLastLocationTime;
    private String mImagePath;
    public File mImageTempFile;
    public File mImageFile;
    /**
     * Set only by a successful loadData response. location() and submit read need_take_photo from
     * it, with 0 hiding the photo views and 1 allowing the image upload.
     */
    public cn.com.pelrovio.projectk.act.clocking.Address mAddress;
    private BaseApplication mApplication;
    private AQuery mAQuery;
    private static final int INTERVAL_MIN=10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(DEBUG) debug("OutWorkCheckInFragment onCreateView");
        View view=inflater.inflate(R.layout.check_in_outwork, container, false);
        // Fills every @ViewInject field from the inflated view. This must happen before
        // onViewCreated runs initListener and loadData, which touch those fields.
        ViewUtils.inject(this,view);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(DEBUG) debug("OutWorkCheckInFragment onViewCreated");
        initVariable();
        initListener();
        // Comes after initVariable because loadData uses mAQuery, and its callback leads to
        // location(), which uses mApplication.
        loadData();

    }

    private void initListener(){
        mImageView.setOnClickListener(this);
        // getView() is non-null here because onViewCreated runs after onCreateView has returned
        // the inflated view.
        View refresh = getView().findViewById(R.id.check_in_txt_refresh);
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(this);
    }

    public void submit(){
        ProgressBar_util.startProgressDialog(getActivity());
        HashMap<String, Object> params=new HashMap<String, Object>();
        params.put("token", Login_util.getInstance().getToken(getActivity()));
        params.put("longitude", mLongitude);
        params.put("latitude", mLatitude);
        params.put("sn", Basic_Util.getSN(getActivity()));
        params.put("address", mAddressValue);
        // mAddress is evaluated only when a non-empty photo exists, so a submit without a photo
        // never reads it. A photo is attached only when the settings demand one (value 1).
        if(mImageFile!=null&&mImageFile.length()!=0 &&mAddress.getNeed_take_photo()==1){
            params.put("imgFile",mImageFile);
        }
        mAQuery.ajax("https://www.attendance-api.example/api/kaoqin/outwork_checkin", params, String
                .class, new AjaxCallback<String>(){
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                ProgressBar_util.stopProgressDialog();
                Log.i(TAG,"result = "+object);
                Log.i(TAG,"code = "+status.getCode());
                try {
                    if(status.getCode()==200){

                        JSONObject jsonObject = null;
                        try {
                            jsonObject=new JSONObject(object);
                        } catch (JSONException e) {
                            // If the body does not parse, it is retried once without its first
                            // character. A second failure throws to the outer JSONException
                            // handler, which shows the busy toast.
                            jsonObject=new JSONObject(object.substring(1));
                            e.printStackTrace();
                        }
                        if(jsonObject!=null&&jsonObject.getInt("code")==0){

                            String checkin_time = jsonObject.getString("data");
                            // "data" holds a string here. An empty value or "[]" leaves the user
                            // on this screen with no message; anything else is read again as an
                            // object to get checkin_time for CheckInStepThree.
                            if (checkin_time!=null&&!checkin_time.equals("")&&!checkin_time.equals("[]")){
                                Intent intent = new Intent(getActivity(),CheckInStepThree.class);
                                intent.putExtra("checkin_time",jsonObject.getJSONObject("data").getString("checkin_time"));
                                startActivity(intent);
                            }

                        }else{
                            ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
                        }
                    }else{
                        Toast.makeText(getActivity(),getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
                    }
                } catch (Resources.NotFoundException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getActivity(),getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getActivity(),getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void initVariable(){
        mAQuery=new AQuery(getActivity());
        mApplication=(BaseApplication) getActivity().getApplication();
    }
    private void loadData(){
        HashMap<String, Object> params=new HashMap<String, Object>();
        params.put("token", Login_util.getInstance().getToken(getActivity()));


        mAQuery.ajax("https://www.attendance-api.example//api/attendence/mobile_checkin/checkin_place", params,String
                .class, new AjaxCallback<String>(){
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // Hidden before any checks, so the loading overlay disappears on errors as well as
                // on success.
                mProgressWrapper.setVisibility(View.GONE);
                if(DEBUG) debug("url = "+url);
                if(DEBUG) debug("status = "+status.getCode() );
                if(DEBUG) debug("object = "+object );
                try {
                    if(status.getCode()==200){
                        JSONObject jsonObject = null;

                        try {
                            jsonObject=new JSONObject(object);
                        } catch (JSONException e) {
                            jsonObject=new JSONObject(object.substring(1));
                        }

                        // getString turns a numeric 0 into "0", so the comparison accepts the code
                        // whether the server sends it as a number or as a string.
                        if(jsonObject!=null&&"0".equals(jsonObject.getString("code"))){
                            mAddress = cn.com.pelrovio.projectk.act.clocking.Address.json2Obj(jsonObject.getString("data"));
                            location();

                        }else{
                            // Any non-zero code shows the server message, and location() is never
                            // called, so no fix is requested.
                            ShowServiceMessage.Show(getActivity(),jsonObject.getString("code"));
                        }
                    }else{
                        Toast.makeText(getActivity(),getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
                    }
                } catch (Resources.NotFoundException e1) {
                    // A missing string resource is only logged here, with no toast.
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getActivity(),getResources().getString(R.string.toast_servers_busy), Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    private void location(){

        // Concatenating with an empty string makes the value text; a null member_name would show
        // as the word null.
        mTxtMembername.setText(GlobalVar.UserInfo.member_name+"");
        //无需要拍照位置信息提示时
        if (mAddress.getNeed_take_photo()==0){
            mImageView.setVisibility(View.GONE);
            mTxtTime.setVisibility(View.GONE);
        }

        mLocationWrapper.setVisibility(View.VISIBLE);
        mLocationProgressBar.setVisibility(View.VISIBLE);
        // The client is shared through the application object, so this fragment must unregister
        // itself in onDetach. The refresh path restarts the client without registering again.
        mApplication.mLocationClient.registerLocationListener(this); //注册监听函数
        mApplication.mLocationClient.start();
        // requestLocation is called only when start() has already left the client started.
        if (mApplication.mLocationClient.isStarted()) {
            mApplication.mLocationClient.requestLocation();
        }
    }

    void debug(String msg) {
        Log.i(TAG, msg);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        if(DEBUG) debug("OutWorkCheckInFragment onDetach");
        // Removes this fragment from the shared client so later fixes do not update views of a
        // detached fragment.
        if (mApplication.mLocationClient != null)
            mApplication.mLocationClient.unRegisterLocationListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_in_step_two_userhead://拍照
                // Without mounted external storage there is nowhere to write the photo, so the
                // camera is not opened.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File saveDir = new File(FILE_SAVEPATH);
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }
                    startActionCamer();
                } else {
                    Toast.makeText(getActivity(),"无法保存上传的图片，请检查SD卡是否挂载", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.check_in_txt_refresh:
                // Resets the screen to its searching state and restarts the client that
                // onReceiveLocation stopped after the previous fix. The listener is still
                // registered from location().
                IS_LOCATION_SUCCESS = false;
                mImgLocationArrow.setVisibility(View.GONE);
                mLocationWrapper.setVisibility(View.VISIBLE);
                mLocationProgressBar.setVisibility(View.VISIBLE);
                mTxtLocation.setText(getResources().getString(R.string.micro_new_get_location)
                );
                mApplication.mLocationClient.start();
                if (mApplication.mLocationClient.isStarted()) {
                    mApplication.mLocationClient.requestLocation();
                }
                break;

            default:
                break;
        }
    }

    private void startActionCamer() {
        File file=new File(FILE_SAVEPATH);
        if(!file.exists()||!file.isDirectory()){
            file.mkdirs();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name has one-second resolution, for example check_int_ followed by 14 digits. Two
        // shots in the same second get the same path, and the second replaces the first.
        String timpStamp = DateTools.getFormatDateTime(new Date(), "yyyyMMddHHmmss");
        String fileName = "check_int_" + timpStamp + ".jpg";
        mImagePath = FILE_SAVEPATH + fileName;
        mImageTempFile = new File(mImagePath);
        // The camera writes the full image to this file instead of returning it in the result
        // Intent, which is why onActivityResult checks that the file exists.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageTempFile));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);

    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location != null) {
            Log.i(TAG, "locType = "+location.getLocType());
            // Only network-based fixes are accepted. Any other type leaves the progress bar
            // showing and the client running until a network fix arrives or the fragment detaches.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                IS_LOCATION_SUCCESS = true;
                mLocationProgressBar.setVisibility(View.GONE);
                mImgLocationArrow.setVisibility(View.VISIBLE);
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                mAddressValue = location.getAddrStr();
                mLocationTime = location.getTime();
                mTxtLocation.setText("当前位置："+mAddressValue);
                mTxtLocation.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.location_arrows), null, null, null);
                //定位成功后关闭定位
                if (mApplication.mLocationClient.isStarted()) {
                    // Stopping after one fix keeps the stored coordinates fixed until the user
                    // presses refresh.
                    mApplication.mLocationClient.stop();
                }
                mTxtAddress.setText("打卡位置:"+mAddressValue);
                // Builds the fix details only for the log, with an initial capacity of 256
                // characters.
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
                Log.i(TAG,"-->"+sb.toString());
            }
        }

    }

    @Override
    public void onReceivePoi(BDLocation location) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves mImageFile and the preview from any earlier photo unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    if (mImageTempFile != null && mImageTempFile.exists()) {
                        mImageFile = mImageTempFile;
                        mImagePath =mImageTempFile.getPath() ;
                        // The degree is read before createImageThumbnail rewrites the file,
                        // because that call uses mImagePath as both source and target.
                        int degree = ImageUtils.readPictureDegree(mImagePath);
                        try {
                            // The target width is half the screen width; for example, 1080 pixels
                            // gives 540. An IOException only logs, and the original file is then
                            // decoded.
                            ImageUtils.createImageThumbnail(getActivity(), mImagePath, mImagePath, Basic_Util.getScreenWidth(getActivity()) / 2, 90);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Bitmap cbitmap = BitmapFactory.decodeFile(mImagePath);
                        Bitmap newbitmap = ImageUtils.rotaingImageView(degree, cbitmap);
                        mImageView.setImageBitmap(newbitmap);
                        DateTime tnow = DateTime.now(TimeZone.getDefault());
                        mTxtTime.setText("拍照时间:" + tnow.format(HOUR_FORMAT, Locale.getDefault()));
                        // The break sits inside the check. A missing file falls through to
                        // default, which also just ends the switch.
                        break;
                    }
                default:
                    break;
            }
        }
    }


}
