/*
 * Holds the check-in settings that Gson decodes from JSON: the preset places, the allowed distance
 * and the photo flag. Each place also carries a distance and a selection mark, which the screen
 * sets after reading.
 */
package cn.com.pelrovio.projectk.act.clocking;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 打卡地点设置：预设地点、有效范围(米)、是否需要拍照
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * When the key is absent, Gson keeps this empty default, because the class has a no-argument
	 * constructor that runs the initializer.
	 */
	private ArrayList<Place> place_list = new ArrayList<Place>();
	private int checkin_distance;
	private int need_take_photo;

	/**
	 * Gson fills fields by their exact names, so the underscored names must match the JSON keys.
	 * On malformed text this prints the trace and gives null, which callers must check.
	 */
	public static Address json2Obj(String json) {
		try {
			return new Gson().fromJson(json, Address.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public ArrayList<Place> getPlace_list() {
		return place_list;
	}

	public int getCheckin_distance() {
		return checkin_distance;
	}

	public int getNeed_take_photo() {
		return need_take_photo;
	}

	/**
	 * 预设打卡地点；距离由定位后算出
	 */
	public static class Place implements Serializable {
		private static final long serialVersionUID = 1L;
		private String checkin_place_id;
		private double longitude;
		private double latitude;
		private String address;
		private float mDistance;
		private boolean selected;

		public String getCheckin_place_id() {
			return checkin_place_id;
		}

		public double getLongitude() {
			return longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public String getAddress() {
			return address;
		}

		public float getDistance() {
			return mDistance;
		}

		public void setmDistance(float distance) {
			mDistance = distance;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
}
