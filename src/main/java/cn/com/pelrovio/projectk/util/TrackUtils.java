/*
 * checkSettingFromServer fetches the tracking setting and, when tracking is on, starts a Runnable
 * on the main-thread Handler that posts itself again after each interval. If the network is
 * connected, each run registers the shared listener on the application's LocationClient and
 * requests a fix. The listener takes only a network fix; it then unregisters, stops the client and
 * uploads the address and coordinates. The server callback, the task and the listener all share
 * the static mContext and mUploadTask.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.legwork.HttpRequestCallBackCommon;
import cn.com.pelrovio.projectk.act.legwork.HttpRequestService;
import cn.com.pelrovio.projectk.act.legwork.JsonEntity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 外勤轨迹：按服务器的轨迹设置（data.is_track为1时每data.interval分钟）定位并上传当前位置，
 * 登出（token为空）后停止
 */
public class TrackUtils {
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static Runnable mUploadTask;
	private static Context mContext;

	private static final BDLocationListener mListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Other fix types are ignored, and the client keeps running until a network fix
			// arrives.
			if (location == null || location.getLocType() != BDLocation.TypeNetWorkLocation)
				return;
			LocationClient client = BaseApplication.getInstance().mLocationClient;
			client.unRegisterLocationListener(this);
			client.stop();
			new HttpRequestService(mContext, BaseApplication.getInstance().getHttpUtils()).uploadTrackData(mContext,
					location.getAddrStr(), location.getLongitude(), location.getLatitude(),
					new HttpRequestCallBackCommon<JsonEntity>() {

						@Override
						public void onSuccess(JsonEntity result) {
							Log.i("track", "uploaded");
						}

						@Override
						public void onFailure(String msg) {
							Log.i("track", "upload failed " + msg);
						}
					});
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}
	};

	public static void checkSettingFromServer(Context context) {
		mContext = context.getApplicationContext();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(mContext));
		new AQuery(mContext).ajax("https://www.attendance-app.example/api/outwork/point/setting", params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						// A missing answer or a non-zero code leaves any running schedule as it
						// is.
						if (json == null || json.optInt("code", -1) != 0)
							return;
						JSONObject data = json.optJSONObject("data");
						// The old task is removed before is_track is tested, so a new setting with
						// tracking off stops the earlier loop, and calling again never leaves two
						// loops running.
						mHandler.removeCallbacks(mUploadTask);
						if (data == null || data.optInt("is_track") != 1)
							return;
						// Minutes become milliseconds, with 10 minutes when the value is absent:
						// 15 gives 900000 ms.
						final long interval = data.optInt("interval", 10) * 60000L;
						mUploadTask = new Runnable() {

							@Override
							public void run() {
								if (Login_util.getInstance().getToken(mContext).equals(""))
									return;
								if (NetworkUtils.isNetworkConnected(mContext)) {
									LocationClient client = BaseApplication.getInstance().mLocationClient;
									// Unregistering first keeps the listener from being registered
									// twice when an earlier fix never arrived.
									client.unRegisterLocationListener(mListener);
									client.registerLocationListener(mListener);
									client.start();
									client.requestLocation();
								}
								// The task is posted again even while offline, so the next try
								// still comes one interval later.
								mHandler.postDelayed(this, interval);
							}
						};
						mHandler.post(mUploadTask);
					}
				});
	}
}
