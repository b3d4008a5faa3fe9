/*
 * Feeds a ViewPager from a list of page views built in advance, each holding a PhotoView tagged
 * with an image path and a progress view. When the pager asks for a page, the adapter turns the
 * tag into a full URL and asks xUtils BitmapUtils to load it into the PhotoView asynchronously.
 * The inner callback then hides that page's progress view and shows either the bitmap or a fixed
 * placeholder with zoom turned off. Pages are added to and removed from the pager rather than
 * recreated, and a page's key is the view itself.
 */
package cn.com.pelrovio.projectk.act.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.pelrovio.gouuse.attendance.R;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class GalleryPagerAdapter extends PagerAdapter {

    private BitmapUtils mBitmapUtils;
    private Context mContext;
    private ArrayList<View> mViews;

    public GalleryPagerAdapter(Context context,ArrayList<View> views) {
        super();
        mContext = context;
        this.mViews =  views;
        // One BitmapUtils instance, created from the given context, serves every page of this
        // adapter.
        mBitmapUtils = new BitmapUtils(context);
    }

    @Override
    public Object instantiateItem(View pager, int position) {
    	
    	View view = mViews.get(position);
    	PhotoView photoView  = (PhotoView)view.findViewById(R.id.imageview);
    	View progressView = view.findViewById(R.id.progressbar);
		mBitmapUtils.configDefaultConnectTimeout(30000); //设置超时时间
    	// 相对路径补全为完整地址
    	String url ;
		// Any tag starting with "http" is used as is, which covers https as well. Anything else,
		// such as "img/a.jpg", is appended to the fixed host prefix.
		if(!photoView.getTag().toString().startsWith("http")){
			url = "http://www.app.example/"+photoView.getTag().toString(); 
		}else{ 
			url = photoView.getTag().toString(); 
		}
		
		// Each page gets its own callback holding its own progress view, so finishing one load
		// never hides another page's spinner.
		mBitmapUtils.display(photoView, url,new ImgLoadCallBackListener(progressView));
		
        ((ViewPager) pager).addView(view);
        // Returning the page view as the key is what lets isViewFromObject match pages by
        // identity.
        return view;
    }

    /**
     * The view to remove is looked up by position in the list. That is the same object as the key,
     * because instantiateItem returns the list entry.
     */
    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView(mViews.get(position));
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    private class ImgLoadCallBackListener extends BitmapLoadCallBack<PhotoView>{
    	
    	private View mProgressBar;
    	public ImgLoadCallBackListener(View progressBar)
    	{
    		mProgressBar = progressBar;
    	}

		@Override
		public void onLoadCompleted(PhotoView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			mProgressBar.setVisibility(View.GONE);
			container.setImageBitmap(bitmap);
		}

		@Override
		public void onLoadFailed(PhotoView container, String uri, Drawable drawable) {
			
			mProgressBar.setVisibility(View.GONE);
			container.setImageResource(R.drawable.pub_fauseload_icon);
			// Zoom is turned off so the placeholder icon cannot be pinched or scaled like a real
			// photo.
			container.setZoomable(false);
		}
    	
    }
}
