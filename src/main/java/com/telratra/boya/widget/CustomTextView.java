/*
 * A TextView that wraps and truncates text itself. It inserts newlines where the text no longer
 * fits the padded width, and once the line limit is reached it cuts the last line to leave room
 * for "...". Callers set text through setCustomText, which keeps the raw text in mPreText. On
 * every size change that raw text is restored before autoLine runs, because the shown text already
 * contains the inserted breaks. Wrapping needs a known width, so autoLine runs only once
 * getWidth() is positive or onSizeChanged fires.
 */
package com.telratra.boya.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telratra.boya.R;

public class CustomTextView extends TextView {
	private CharSequence mText, mPreText;
	private boolean mSingleLine;
	private static final String ELLIPSIS = "...";
	/**
	 * -1 means no line limit.
	 */
	private int mMaxLine = -1;

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		// 索引0：最大行数，索引1：是否单行
		mMaxLine = ta.getInt(0, -1);
		mSingleLine = ta.getBoolean(1, false);
		// Single-line overrides any max line value and forces a limit of one line.
		if (mSingleLine) {
			mMaxLine = 1;
		}
		ta.recycle();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void autoLine() {
		// Skips the work when the shown text already equals the last laid-out result.
		if (!getText().equals(mText)) {
			mText = getText().toString();
			final Paint paint = getPaint();
			if (paint == null) {
				return;
			}
			final int showWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			final int totalNum = mText.length();
			int startIndex = 0;
			int charNum = paint.breakText(mText, startIndex, totalNum, true, showWidth, null);
			StringBuilder temp = new StringBuilder();
			int lineNum = 1;
			boolean isEllipse = false;
			while (charNum > 0 && totalNum > (startIndex + charNum)) {
				if (mMaxLine != -1 && mMaxLine == lineNum) {
					isEllipse = true;
					break;
				}
				temp.append(mText.subSequence(startIndex, startIndex + charNum));
				temp.append('\n');
				startIndex += charNum;
				++lineNum;
				charNum = paint.breakText(mText, startIndex, totalNum, true, showWidth, null);
			}
			if (isEllipse) {
				// Shrinks the width by the ellipsis width so the cut line plus "..." still fits.
				int newWidth = (int) (showWidth - paint.measureText(ELLIPSIS));
				charNum = paint.breakText(mText, startIndex, totalNum, true, newWidth, null);
				temp.append(mText.subSequence(startIndex, startIndex + charNum));
				temp.append(ELLIPSIS);
			} else {
				temp.append(mText.subSequence(startIndex, totalNum));
			}

			mText = temp.toString();
			if (!mText.equals(mPreText)) {
				this.setText(temp);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPreText != null) {
			this.setText(mPreText);
		}
		autoLine();
	}
	
	public void setCustomText(CharSequence text) {
		if (text == null || mPreText == null || !text.equals(mPreText)) {
			mPreText = text;
			this.setText(text);
			if (getWidth() > 0) {
				autoLine();
			}
		}
	}
}
