/*
 * Drives the spinning refresh icon on one ImageView. During a pull, showORfadeAway maps the pull
 * ratio to visibility, opacity and a fixed rotation. Once refreshing starts, startRun plays an
 * endless linear spin, and stopRun removes it.
 */
package cn.com.pelrovio.projectk.act.main;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 首页下拉刷新的旋转图标：下拉时随拉伸程度显现并转动，刷新时持续旋转
 */
public class ImgRotateAnimUtil {
	private ImageView mImageView;
	private RotateAnimation mAnim;

	public ImgRotateAnimUtil(ImageView imageView, Bitmap bitmap) {
		mImageView = imageView;
		mImageView.setImageBitmap(bitmap);
		// The animation makes one full turn about the view's own centre (0.5, 0.5 of its size)
		// every 800 ms, at constant speed and repeated forever, so it runs until stopRun clears
		// it.
		mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mAnim.setDuration(800);
		mAnim.setRepeatCount(Animation.INFINITE);
		mAnim.setInterpolator(new LinearInterpolator());
	}

	/** 拉伸比例，0为隐藏 */
	public void showORfadeAway(float scale) {
		mImageView.setVisibility(scale > 0 ? View.VISIBLE : View.INVISIBLE);
		// Opacity reaches 1 at a third of the full pull, and rotation is two turns per full pull:
		// scale 0.2 gives alpha 0.6 and 144 degrees.
		mImageView.setAlpha(Math.min(1f, scale * 3));
		mImageView.setRotation(scale * 720);
	}

	public void startRun() {
		mImageView.startAnimation(mAnim);
	}

	public void stopRun() {
		mImageView.clearAnimation();
	}
}
