// Stand-in for PhotoView's PhotoView: an ImageView that zooms through its own PhotoViewAttacher.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	private final PhotoViewAttacher mAttacher;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
	}

	/** false shows the picture fitted and ignores touches. */
	public void setZoomable(boolean zoomable) {
		mAttacher.mZoomable = zoomable;
		mAttacher.update();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mAttacher != null)
			mAttacher.update();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (mAttacher != null)
			mAttacher.update();
	}
}
