// Stand-in for xUtils 2's BitmapDisplayConfig: what BitmapUtils shows while loading and after a failure.
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

/**
 * Holds only the two drawables; the xUtils config also holds size and animation settings.
 */
public class BitmapDisplayConfig {
	private Drawable mLoadingDrawable;
	private Drawable mLoadFailedDrawable;

	public Drawable getLoadingDrawable() {
		return mLoadingDrawable;
	}

	public void setLoadingDrawable(Drawable loadingDrawable) {
		mLoadingDrawable = loadingDrawable;
	}

	public Drawable getLoadFailedDrawable() {
		return mLoadFailedDrawable;
	}

	public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
		mLoadFailedDrawable = loadFailedDrawable;
	}
}
