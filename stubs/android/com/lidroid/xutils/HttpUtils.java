// Stand-in for xUtils 2's HttpUtils: requests over HttpURLConnection on worker threads, answers on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
	private final int mTimeout;
	private ExecutorService mExecutor;
	/** How long (ms) a GET answer is reused for the same url. */
	private long mCacheExpiry = 60000;
	private final Map<String, Object[]> mCache = new HashMap<String, Object[]>();

	public HttpUtils() {
		this(15000);
	}

	/** connTimeout (ms) applies to connecting and to reading. */
	public HttpUtils(int connTimeout) {
		mTimeout = connTimeout;
	}

	public void configCurrentHttpCacheExpiry(long expiry) {
		mCacheExpiry = expiry;
	}

	/** Requests run on this many threads, in the order they were sent. */
	public synchronized void configRequestThreadPoolSize(int size) {
		if (mExecutor != null)
			mExecutor.shutdown();
		mExecutor = pool(size);
	}

	/** Sends the request; params go to the query string for a GET, else into the body. */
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
					boolean get = method == HttpMethod.GET;
					String u = params.url(url, get);
					body = get ? cached(u) : null;
					if (body == null) {
						HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
						conn.setConnectTimeout(mTimeout);
						conn.setReadTimeout(mTimeout);
						conn.setRequestMethod(method.name());
						if (!get)
							params.writeTo(conn);
						status = conn.getResponseCode();
						InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
						body = in == null ? "" : new String(readAll(in), "UTF-8");
						if (status >= 300)
							error = new HttpException(status + " " + conn.getResponseMessage(), null);
						else if (get && mCacheExpiry > 0)
							synchronized (mCache) {
								mCache.put(u, new Object[] { System.currentTimeMillis() + mCacheExpiry, body });
							}
						conn.disconnect();
					}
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

	private String cached(String url) {
		synchronized (mCache) {
			Object[] e = mCache.get(url);
			return e != null && (Long) e[0] > System.currentTimeMillis() ? (String) e[1] : null;
		}
	}

	/** Reads the stream to its end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
