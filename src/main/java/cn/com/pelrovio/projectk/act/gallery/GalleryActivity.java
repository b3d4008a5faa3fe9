/*
 * Shows a swipeable, zoomable gallery of the images listed in the launching intent's "img_list"
 * extra. onCreate binds the views first and then builds one inflated page per entry, storing the
 * entry string as the tag of that page's PhotoView. GalleryPagerAdapter later reads that tag to
 * load the picture. A page-change listener keeps an "n／total" counter current, and the counter is
 * only written when there is more than one image.
 */
package cn.com.pelrovio.projectk.act.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class GalleryActivity extends Activity
{

	private HackyViewPager mViewPager;
	private ArrayList<View> mViews = new ArrayList<View>();
	private TextView mTxtPageIndex;

	private ArrayList<String> mImgUrls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		initView();
		initData();
	}

	private void initData() {
		// The extra must hold an ArrayList of strings, because the loop below calls size() on it
		// directly.
		mImgUrls = (ArrayList<String>) getIntent().getSerializableExtra("img_list");
		
		for (int i = 0; i <mImgUrls.size(); i++)
		{
			View view = getLayoutInflater().inflate(R.layout.image_layout, null);
			PhotoView imageView = (PhotoView) view.findViewById(R.id.imageview);
			// The tag is the only channel carrying the image path to
			// GalleryPagerAdapter.instantiateItem.
			imageView.setTag(mImgUrls.get(i));
			mViews.add(view);
		}
		
		GalleryPagerAdapter pageAdapter = new GalleryPagerAdapter(GalleryActivity.this,mViews);
		mViewPager.setAdapter(pageAdapter);
		// Setting the offscreen limit to the full page count keeps every page retained once it has
		// been built, so scrolling back does not rebuild a page and start its image load again.
		mViewPager.setOffscreenPageLimit(mViews.size());
		mViewPager.setOnPageChangeListener(new GalleryPagerChangeListener());
		// With a single image the counter keeps whatever text the layout gives it.
		if (mImgUrls.size()>1)
		{
			mTxtPageIndex.setText("1／"+mImgUrls.size());
		}
	}

	private void initView() {
		mViewPager = (HackyViewPager) findViewById(R.id.viewpager);
		mTxtPageIndex = (TextView) findViewById(R.id.txt_page_index);
	}
	
	class GalleryPagerChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			if (mImgUrls.size()>1)
			{
				// position is zero-based, so the third of five images shows "3／5", using the same
				// full-width slash as the initial text.
				mTxtPageIndex.setText(position+1+"／"+mImgUrls.size());
			}
			
		}
		
	}
}
