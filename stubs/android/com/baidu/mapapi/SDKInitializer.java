// Stand-in for Baidu's map SDKInitializer: this build has no map engine, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
