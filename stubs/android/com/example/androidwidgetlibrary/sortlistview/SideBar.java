// Stand-in for the maker's widget library SideBar: a vertical A-Z,# index; touching a letter reports it.
package com.example.androidwidgetlibrary.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SideBar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mChoose = -1;
	private TextView mTextView;
	private OnTouchingLetterChangedListener mListener;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** The view that shows the touched letter large while a finger is on the bar. */
	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xff) : Color.DKGRAY);
			mPaint.setFakeBoldText(i == mChoose);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (mTextView != null)
				mTextView.setVisibility(View.INVISIBLE);
			invalidate();
			return true;
		}
		setBackgroundColor(0x22000000);
		int c = (int) (event.getY() / getHeight() * LETTERS.length);
		if (c != mChoose && c >= 0 && c < LETTERS.length) {
			mChoose = c;
			if (mListener != null)
				mListener.onTouchingLetterChanged(LETTERS[c]);
			if (mTextView != null) {
				mTextView.setText(LETTERS[c]);
				mTextView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		return true;
	}
}
