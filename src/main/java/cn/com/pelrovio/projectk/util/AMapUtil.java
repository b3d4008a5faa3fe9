/*
 * Wraps Location.distanceBetween to return only the distance in metres between two
 * latitude/longitude points.
 */
package cn.com.pelrovio.projectk.util;

import android.location.Location;

public class AMapUtil {

	/**
	 * 两个经纬度之间的距离（米）
	 */
	public static float computeDistanceAndBearing(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}
}
