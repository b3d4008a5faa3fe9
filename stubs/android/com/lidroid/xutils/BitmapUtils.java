// Stand-in for xUtils 2's BitmapUtils: hands loading, scaling and the memory cache to AQuery (served), which also
// drops a late answer for a view that has since asked for another url.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

public class BitmapUtils {
	private final AQuery mAq;
	/** Pictures are scaled down to about the screen's longer side. */
	private final int mMaxSide;
	private int mTimeout = 15000;

	public BitmapUtils(Context context) {
		mAq = new AQuery(context);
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

	private <T extends View> void load(final T view, String uri, final BitmapDisplayConfig config,
			final BitmapLoadCallBack<T> callBack) {
		final boolean[] answered = { false };
		// Pictures are kept in memory only and never on disk, unlike xUtils, whose BitmapUtils
		// also keeps a disk cache by default.
		mAq.id(view).image(new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				answered[0] = true;
				if (callBack != null && bm != null)
					callBack.onLoadCompleted(view, url, bm, config,
							status.getSource() == AjaxStatus.MEMORY ? BitmapLoadFrom.MEMORY_CACHE : BitmapLoadFrom.URI);
				else if (callBack != null)
					callBack.onLoadFailed(view, url, config.getLoadFailedDrawable());
				else if (bm != null)
					iv.setImageBitmap(bm);
				else
					iv.setImageDrawable(copy(config.getLoadFailedDrawable()));
			}
		}.targetWidth(mMaxSide).url(uri).memCache(true).fileCache(false).timeout(mTimeout));
		// a picture from the memory cache is shown at once; else AQuery has cleared the view for the new url
		if (!answered[0] && callBack == null)
			((ImageView) view).setImageDrawable(copy(config.getLoadingDrawable()));
	}

	/** A drawable of its own for each view, as one config serves many views. */
	private static Drawable copy(Drawable d) {
		return d == null || d.getConstantState() == null ? d : d.getConstantState().newDrawable();
	}
}
