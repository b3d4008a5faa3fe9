// Stand-in for Baidu's LocationClientOption: the settings LocationClient follows.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean mIsNeedAddress;

	/** Every provider's last fix is weighed, which is what high accuracy asks for. */
	public void setLocationMode(LocationMode mode) {
	}

	/** Positions are reported in the device's own coordinates, which the check-in places share here. */
	public void setCoorType(String coorType) {
	}

	/** The app asks for 500 ms: below 1000 ms there is one result per start or request. */
	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	/** No direction is reported. */
	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
