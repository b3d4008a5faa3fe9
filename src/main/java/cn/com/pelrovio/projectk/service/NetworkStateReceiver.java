/*
 * On every broadcast it receives, logs a message and calls NetworkUtils.isNetworkConnected,
 * discarding the returned value.
 */
package cn.com.pelrovio.projectk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.pelrovio.projectk.util.NetworkUtils;

public class NetworkStateReceiver extends BroadcastReceiver{

	private static final String TAG = "NetworkStateReceiver";  
    private static final boolean DEBUG = true;  

	@Override
	public void onReceive(Context context, Intent intent) {
		debug("network state change");
		NetworkUtils.isNetworkConnected(context);
	}
	

    /**
     * Logs at error level, and only when DEBUG is set and msg is non-null.
     */
    void debug(String msg) {  
        if(DEBUG) {  
            if(msg != null) {  
                Log.e(TAG, msg);  
            }  
        }  
    }  
}
