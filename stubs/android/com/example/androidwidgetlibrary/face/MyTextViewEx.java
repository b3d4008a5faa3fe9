// Stand-in for the maker's widget library MyTextViewEx: a TextView that draws face codes ("b4") as the face images.
package com.example.androidwidgetlibrary.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextViewEx extends TextView {

	public MyTextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows text; each "b" followed by up to three digits that names a drawable (the longest that does,
	 * "b0" for qq face 001) is drawn as that image, one line high.
	 */
	public void insertGif(String text) {
		SpannableString ss = new SpannableString(text);
		int size = getLineHeight();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != 'b')
				continue;
			int digits = 0;
			while (digits < 3 && i + 1 + digits < text.length() && Character.isDigit(text.charAt(i + 1 + digits)))
				digits++;
			for (int len = digits; len > 0; len--) {
				int id = getResources().getIdentifier(text.substring(i, i + 1 + len), "drawable", getContext().getPackageName());
				if (id != 0) {
					Drawable d = getResources().getDrawable(id);
					int h = Math.max(1, d.getIntrinsicHeight());
					d.setBounds(0, 0, d.getIntrinsicWidth() > 0 ? size * d.getIntrinsicWidth() / h : size, size);
					ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + 1 + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					i += len;
					break;
				}
			}
		}
		setText(ss);
	}
}
