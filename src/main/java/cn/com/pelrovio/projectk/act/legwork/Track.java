/*
 * Holds one track point: an address, a longitude, a latitude and the time it was added. It has
 * getters only, so its values come from outside the shown methods.
 */
package cn.com.pelrovio.projectk.act.legwork;

/**
 * 轨迹点
 */
public class Track
{
	private String address;
	private double longitude;
	private double latitude;
	private String add_date;

	public String getAddress()
	{
		return address;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public String getAdd_date()
	{
		return add_date;
	}
}
