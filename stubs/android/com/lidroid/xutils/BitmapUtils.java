// Stand-in for xUtils 2's BitmapUtils: loads http(s) urls or files into views on worker threads, with a memory cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

public class BitmapUtils {
	private static final ExecutorService POOL = HttpUtils.pool(3);
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/** Pictures are scaled down by powers of two until their longer side fits the screen's. */
	private final int mMaxSide;
	private int mTimeout = 15000;
	/** The uri each view waits for; a late answer for an older uri is dropped. */
	private final Map<View, String> mWanted = new WeakHashMap<View, String>();

	public BitmapUtils(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mMaxSide = Math.max(dm.widthPixels, dm.heightPixels);
	}

	public void configDefaultConnectTimeout(int connectTimeout) {
		mTimeout = connectTimeout;
	}

	/** Shows the loading drawable, then the picture or the failure drawable. */
	public void display(ImageView container, String uri, BitmapDisplayConfig config) {
		load(container, uri, config, null);
	}

	/** The callback gets the picture or the failure; it sets the view itself. */
	public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
		load(container, uri, new BitmapDisplayConfig(), callBack);
	}

	private <T extends View> void load(final T view, final String uri, final BitmapDisplayConfig config,
			final BitmapLoadCallBack<T> callBack) {
		Bitmap cached = CACHE.get(uri);
		if (cached != null) {
			mWanted.remove(view);
			show(view, uri, cached, config, callBack, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		mWanted.put(view, uri);
		if (callBack == null)
			((ImageView) view).setImageDrawable(copy(config.getLoadingDrawable()));
		final Handler main = new Handler(Looper.getMainLooper());
		final int timeout = mTimeout;
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(uri, timeout);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(mWanted.get(view)))
							return;
						mWanted.remove(view);
						if (bitmap != null) {
							CACHE.put(uri, bitmap);
							show(view, uri, bitmap, config, callBack, BitmapLoadFrom.URI);
						} else if (callBack != null) {
							callBack.onLoadFailed(view, uri, config.getLoadFailedDrawable());
						} else {
							((ImageView) view).setImageDrawable(copy(config.getLoadFailedDrawable()));
						}
					}
				});
			}
		});
	}

	private static <T extends View> void show(T view, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadCallBack<T> callBack, BitmapLoadFrom from) {
		if (callBack != null)
			callBack.onLoadCompleted(view, uri, bitmap, config, from);
		else
			((ImageView) view).setImageBitmap(bitmap);
	}

	/** A drawable of its own for each view, as one config serves many views. */
	private static Drawable copy(Drawable d) {
		return d == null || d.getConstantState() == null ? d : d.getConstantState().newDrawable();
	}

	private Bitmap decode(String uri, int timeout) {
		try {
			byte[] data;
			if (uri.startsWith("http")) {
				URLConnection conn = new URL(uri).openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				data = HttpUtils.readAll(conn.getInputStream());
			} else {
				data = HttpUtils.readAll(new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri));
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			o.inJustDecodeBounds = false;
			o.inSampleSize = 1;
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > mMaxSide)
				o.inSampleSize *= 2;
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		} catch (IOException | OutOfMemoryError e) {
			return null;
		}
	}
}
