// Stand-in for PhotoView's PhotoViewAttacher: pinch, drag and double-tap zoom of an ImageView through its image matrix.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
	private static final float MAX_SCALE = 3f;

	private final ImageView mView;
	/** The picture fitted to the view (or centred unscaled for ScaleType.CENTER), then the user's zoom and pan. */
	private final Matrix mBase = new Matrix(), mZoom = new Matrix(), mDraw = new Matrix();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	boolean mZoomable = true;

	public PhotoViewAttacher(ImageView imageView) {
		mView = imageView;
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector d) {
						float s = Math.max(1f / scale(), Math.min(d.getScaleFactor(), MAX_SCALE / scale()));
						mZoom.postScale(s, s, d.getFocusX(), d.getFocusY());
						apply();
						return true;
					}
				});
		// Drags have no fling momentum, unlike PhotoView, which keeps the picture moving after a
		// flick.
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mScaleDetector.isInProgress())
					return false;
				mZoom.postTranslate(-dx, -dy);
				apply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles between 1x and 2x, unlike PhotoView, which steps from 1 to its medium
				// scale (1.75), then to its maximum (3), then back to 1.
				float s = (scale() < 2f ? 2f : 1f) / scale();
				mZoom.postScale(s, s, e.getX(), e.getY());
				apply();
				return true;
			}
		});
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		update();
	}

	/** Fits the current picture to the view again and drops the zoom; call it after the picture changed. */
	public void update() {
		if (mView.getScaleType() != ImageView.ScaleType.MATRIX)
			mScaleType = mView.getScaleType();
		mView.setScaleType(ImageView.ScaleType.MATRIX);
		mBase.reset();
		mZoom.reset();
		Drawable d = mView.getDrawable();
		// Every scale type but CENTER is fitted inside the view, so CENTER_CROP, FIT_XY and
		// CENTER_INSIDE (which is scaled up here) all look like FIT_CENTER, unlike PhotoView,
		// which honours each of them.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && mScaleType != ImageView.ScaleType.CENTER) {
			float s = Math.min((float) mView.getWidth() / d.getIntrinsicWidth(), (float) mView.getHeight() / d.getIntrinsicHeight());
			if (s > 0)
				mBase.setScale(s, s);
		}
		apply();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (!mZoomable || mView.getDrawable() == null)
			return false;
		// A zoomed picture keeps the drag from a surrounding pager; at full view the pager may swipe.
		if (v.getParent() != null)
			v.getParent().requestDisallowInterceptTouchEvent(ev.getPointerCount() > 1 || scale() > 1.01f);
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
		if (r - l != oldR - oldL || b - t != oldB - oldT)
			update();
	}

	private float scale() {
		mZoom.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/** Keeps the picture centred where it is smaller than the view and its edges on the view's where larger. */
	private void apply() {
		mDraw.set(mBase);
		mDraw.postConcat(mZoom);
		Drawable d = mView.getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDraw.mapRect(r);
			float dx = shift(r.left, r.right, mView.getWidth()), dy = shift(r.top, r.bottom, mView.getHeight());
			mZoom.postTranslate(dx, dy);
			mDraw.postTranslate(dx, dy);
		}
		mView.setImageMatrix(mDraw);
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		return start > 0 ? -start : end < size ? size - end : 0;
	}
}
