// Stand-in for Baidu's BDLocationListener: receives LocationClient's results on the main thread.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	/** Results of a place search, which this client does not make. */
	void onReceivePoi(BDLocation location);
}
