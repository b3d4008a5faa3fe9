// Stand-in for the maker's widget library Effect_shade_ImageView: an ImageView that darkens while pressed.
package com.example.androidwidgetlibrary.imageview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Effect_shade_ImageView extends ImageView {

	public Effect_shade_ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (isPressed())
			setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
		else
			clearColorFilter();
	}
}
