// Stand-in for the maker's widget library ClearEditText: an EditText whose right-hand cross empties it.
package com.example.androidwidgetlibrary.sortlistview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearEditText extends EditText {
	private Drawable mClear;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = (int) (getTextSize() * 1.2f);
		mClear.setBounds(0, 0, size, size);
		updateClear();
	}

	/** The cross shows while the field has focus and text. */
	private void updateClear() {
		if (mClear == null)
			return;
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], isFocused() && length() > 0 ? mClear : null, d[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		updateClear();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previous) {
		super.onFocusChanged(focused, direction, previous);
		updateClear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight() && event.getX() <= getWidth() - getPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
