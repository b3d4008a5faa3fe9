/*
 * Application object that publishes itself through getInstance and builds shared helpers in
 * onCreate: the Baidu map SDK, an HTTP client, the "event.db" database and a location client.
 * getInstance returns null until onCreate has run. The image cache is cleared at start when the
 * user preference asks for it, and again whenever the system reports low memory. The push service
 * reference is only held here; other code sets and reads it.
 */
package cn.com.pelrovio.projectk;

import android.app.Application;
import android.graphics.drawable.Drawable;

import cn.com.pelrovio.projectk.service.IRemotePushService;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.DbException;

public class BaseApplication extends Application {
	private HttpUtils mHttpUtils;
	private static BaseApplication mApplication;
	public DbUtils mSchedulUtils;
	private BitmapDisplayConfig mDisplayConfig;
	public LocationClient mLocationClient;

	private IRemotePushService mPushService;

	public HttpUtils getHttpUtils() {
		return mHttpUtils;

	}

	public static BaseApplication getInstance() {

		return mApplication;
	}

	public IRemotePushService getmPushService() {
		return mPushService;
	}

	public void setmPushService(IRemotePushService mPushService) {
		this.mPushService = mPushService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any other setup in this method, so the map SDK is ready before the location
		// client is created below.
		SDKInitializer.initialize(this);
		mApplication = this;
		// 15000 is the connection timeout in milliseconds.
		mHttpUtils = new HttpUtils(15000);
		// The database is at version 3. On any version change the listener drops the whole
		// database instead of migrating it, so stored rows are lost. A failure to drop is only
		// printed.
		mSchedulUtils = DbUtils.create(this, "event.db", 3,
				new DbUtils.DbUpgradeListener() {
					@Override
					public void onUpgrade(DbUtils dbUtils, int oldVersion,
							int newVersion) {
						if (oldVersion == newVersion)
							return;
						try {
							dbUtils.dropDb();
						} catch (DbException e) {
							e.printStackTrace();
						}

					}
				});

		if(UserPreferenceUtil.getInstance().isCleanImageCake(getBaseContext())){
			BitmapAjaxCallback.clearCache();
		}
		
		// 定位初始化
		initLocationOpt();
		
	}

	private void initLocationOpt(){
		// 定位初始化
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度,默认值gcj02
		option.setScanSpan(500);// 设置发起定位请求的间隔时间为500ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(false);// 不需要返回手机机头的方向
		mLocationClient.setLocOption(option);
	}
	
	/**
	 * 获取图片加载的显示配置
	 * 
	 * @param moren
	 * @param failImage
	 * @return
	 */
	public BitmapDisplayConfig getDisplayConfig(Drawable moren, Drawable failImage) {
		// Built once. Drawables passed on later calls are ignored, so the first caller decides the
		// loading and failure images.
		if (mDisplayConfig == null) {
			mDisplayConfig = new BitmapDisplayConfig();
			mDisplayConfig.setLoadingDrawable(moren);
			mDisplayConfig.setLoadFailedDrawable(failImage);
		}
		return mDisplayConfig;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// 低内存情况下，清除图片缓存
		BitmapAjaxCallback.clearCache();
	}

}
