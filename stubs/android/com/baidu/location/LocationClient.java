// Stand-in for Baidu's LocationClient: reports the device's last known position (Android's LocationManager) as a network fix, with a Geocoder address.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context mContext;
	private final Geocoder mGeocoder;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted, mBusy;

	public LocationClient(Context context) {
		mContext = context;
		mGeocoder = new Geocoder(context, Locale.getDefault());
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Starts and asks for a position. */
	public void start() {
		if (!mStarted) {
			mStarted = true;
			requestLocation();
		}
	}

	/** Results not yet delivered are dropped. */
	public void stop() {
		mStarted = false;
	}

	/** Looks the position up on a worker thread; the listeners get it on the main thread unless stopped by then. */
	public void requestLocation() {
		if (!mStarted || mBusy)
			return;
		mBusy = true;
		final LocationClientOption option = mOption;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation location = locate(option.mIsNeedAddress);
				mMain.post(new Runnable() {
					@Override
					public void run() {
						mBusy = false;
						if (!mStarted)
							return;
						for (BDLocationListener l : mListeners)
							l.onReceiveLocation(location);
					}
				});
			}
		}, "LocationClient").start();
	}

	/** The newest last-known fix of all providers as a network location; TypeCriticalException when there is none. */
	private BDLocation locate(boolean needAddress) {
		BDLocation result = new BDLocation();
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
				// this provider needs a permission the app lacks
			}
		}
		if (best == null)
			return result;
		result.mLocType = BDLocation.TypeNetWorkLocation;
		result.mLatitude = best.getLatitude();
		result.mLongitude = best.getLongitude();
		result.mRadius = best.getAccuracy();
		result.mSpeed = best.getSpeed();
		result.mSatelliteNumber = best.getExtras() == null ? 0 : best.getExtras().getInt("satellites");
		result.mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(best.getTime() > 0 ? best.getTime() : System.currentTimeMillis()));
		if (needAddress) {
			try {
				List<Address> found = mGeocoder.getFromLocation(result.mLatitude, result.mLongitude, 1);
				if (found != null && !found.isEmpty())
					result.mAddrStr = addressText(found.get(0));
			} catch (IOException | IllegalArgumentException e) {
				// no geocoder service: the fix comes without an address
			}
		}
		return result;
	}

	private static String addressText(Address a) {
		return a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
	}
}
