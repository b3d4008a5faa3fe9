/*
 * Shows one image full-screen with pinch zoom. It first displays the cached thumbnail for the
 * "bmp_thumb" extra, then downloads the "bmp_big" URL. URLs ending in "gif" are fetched as a
 * stream and decoded frame by frame into a looping animation; all others load as a bitmap through
 * AQuery. A progress view is shown while either download runs and is hidden in its callback. The
 * PhotoViewAttacher wraps the ImageView and is updated after each bitmap swap, so the zoom bounds
 * match the new picture.
 */
package cn.com.pelrovio.projectk.pubv.previewImg;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.example.androidwidgetlibrary.face.GifHelper;

import java.io.InputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ActPreViewImage extends BaseActivity{

	private AQuery aq;
	private  String bmp_thumb;
	private String bmp_big;
	private PhotoViewAttacher mAttacher;
	private ImageView mImageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.previewimage2);
		super.onCreate(savedInstanceState);
		aq = new AQuery(getActivity());
		setTitle("查看大图");
		bmp_thumb = getIntent().getStringExtra("bmp_thumb");
		bmp_big = getIntent().getStringExtra("bmp_big");
		mImageView = (ImageView)findViewById(R.id.img_preview);
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
		initVariable();
		loadimgData();
	}
	
	
	/**
	 * Must run before loadimgData, which calls mAttacher.update().
	 */
	private void initVariable() {
		mAttacher = new PhotoViewAttacher(mImageView);
	}
	
	
	private void loadimgData() {
		// Show the cached thumbnail first, then fetch the full image
		Bitmap bt = aq.getCachedImage(bmp_thumb);
		mImageView.setImageBitmap(bt);
		mAttacher.update();
		// The suffix test is case-sensitive, so a URL ending in "GIF" takes the bitmap path.
		if(bmp_big.endsWith("gif"))loadgifData();
		else loadImage();
		
	}
	
	private void loadgifData(){
		aq.id(R.id.pub_progress).visibility(View.VISIBLE);
		aq.ajax(bmp_big, InputStream.class, new AjaxCallback<InputStream>(){
			@Override
			public void callback(String url, InputStream is, AjaxStatus status) {
				aq.id(R.id.pub_progress).visibility(View.GONE);
				
				if(is != null){
					GifHelper helper = new GifHelper();
					helper.read(is);
					AnimationDrawable gifdrawable = new AnimationDrawable();
					// Frame 0 comes from getImage() and every later frame from nextBitmap(), each
					// held for 100 ms. A 10-frame gif therefore loops once per second. With zero
					// frames the thumbnail stays on screen.
					int gifCount = helper.getFrameCount();
					if(gifCount > 0){
						BitmapDrawable bd = new BitmapDrawable(null,helper.getImage());
						gifdrawable.addFrame(bd,100);
						for(int i = 1;i<helper.getFrameCount();i++){
							gifdrawable.addFrame(new BitmapDrawable(null,helper.nextBitmap()),100);
						}
						gifdrawable.setOneShot(false);
						mImageView.setImageDrawable(gifdrawable);
						gifdrawable.start();
					}
					
				}
			}
		});
	}
	private void loadImage(){
		aq.id(R.id.pub_progress).visibility(View.VISIBLE);
		// Skips AQuery's memory cache but uses its file cache, with target width 0 and no fallback
		// image.
		aq.id(mImageView).image(bmp_big,false, true,0,0,new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				aq.id(R.id.pub_progress).visibility(View.GONE);
				// When the view is no longer visible, for example after the user has left, the
				// bitmap is recycled instead of displayed.
				if(!iv.isShown()){
					// a failed download brings no bitmap to recycle
					if(bm != null)bm.recycle();
				}else{
					mImageView.setImageBitmap(bm);
					mImageView.setScaleType(ImageView.ScaleType.CENTER);
					mAttacher.update();
				}
			}
		}.preset(aq.getCachedImage(bmp_thumb))); // else AQuery clears the thumbnail while the picture loads
	}

}
