// Stand-in for Baidu's BDLocation: one result of LocationClient.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	/** No position is known. */
	public static final int TypeCriticalException = 62;
	public static final int TypeNetWorkLocation = 161;

	int mLocType = TypeCriticalException;
	double mLatitude, mLongitude;
	float mRadius, mSpeed;
	int mSatelliteNumber;
	String mTime, mAddrStr;

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** The address, or null when none is known. */
	public String getAddrStr() {
		return mAddrStr;
	}

	/** "yyyy-MM-dd HH:mm:ss" of the fix. */
	public String getTime() {
		return mTime;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return mRadius;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public int getSatelliteNumber() {
		return mSatelliteNumber;
	}
}
