// Stand-in for xUtils 2's RequestCallBack: the outcome of HttpUtils.send, called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	/** Called when the request is handed to the worker threads. */
	public void onStart() {
	}

	/** A status below 300; the body is in result. */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** No answer, or a status of 300 or more; msg is the reason. */
	public abstract void onFailure(HttpException error, String msg);
}
