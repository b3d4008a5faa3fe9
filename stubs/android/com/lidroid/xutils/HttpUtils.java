// Stand-in for xUtils 2's HttpUtils: requests over HttpURLConnection on worker threads, answers on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
	private final int mTimeout;
	private ExecutorService mExecutor;

	public HttpUtils() {
		this(15000);
	}

	/** connTimeout (ms) applies to connecting and to reading. */
	public HttpUtils(int connTimeout) {
		mTimeout = connTimeout;
	}

	/** xUtils caches GET answers only; the app sends POSTs alone, so there is nothing to keep. */
	public void configCurrentHttpCacheExpiry(long expiry) {
	}

	/** Requests run on this many threads, in the order they were sent. */
	public synchronized void configRequestThreadPoolSize(int size) {
		// Each HttpUtils here has a pool of its own, unlike xUtils, where one executor is shared
		// by every instance; the old pool still finishes its queued requests.
		if (mExecutor != null)
			mExecutor.shutdown();
		mExecutor = pool(size);
	}

	/** Sends the request: the query parameters go into the url, the body parameters into the body. */
	@SuppressWarnings("unchecked")
	public <T> void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		callBack.onStart();
		executor().execute(new Runnable() {
			@Override
			public void run() {
				int status = 200;
				String body = null;
				HttpException error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(params.url(url)).openConnection();
					conn.setConnectTimeout(mTimeout);
					conn.setReadTimeout(mTimeout);
					conn.setRequestMethod(method.name());
					params.writeTo(conn);
					status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					body = in == null ? "" : new String(readAll(in), "UTF-8");
					if (status >= 300)
						error = new HttpException(status + " " + conn.getResponseMessage(), null);
					conn.disconnect();
				} catch (IOException e) {
					error = new HttpException(e.getMessage(), e);
				}
				final ResponseInfo<T> info = new ResponseInfo<T>(status, (T) body);
				final HttpException failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null)
							callBack.onSuccess(info);
						else
							callBack.onFailure(failure, failure.getMessage());
					}
				});
			}
		});
	}

	private synchronized ExecutorService executor() {
		if (mExecutor == null)
			mExecutor = pool(3);
		return mExecutor;
	}

	/** size daemon threads, which end when idle for 30 s. */
	static ExecutorService pool(int size) {
		ThreadPoolExecutor e = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "xutils");
						t.setDaemon(true);
						return t;
					}
				});
		e.allowCoreThreadTimeOut(true);
		return e;
	}

	/** Reads the stream to its end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		try (InputStream i = in) {
			return ByteStreams.toByteArray(i);
		}
	}
}
