/*
 * Each constructor calls init, so the view is set up the same way whether made in code or inflated
 * from a layout.
 */
package com.telratra.boya.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 放在滚动页面里的WebView：高度随内容，自己不滚动，由外层页面滚动。
 */
public class NoScrollWebview extends WebView {

	public NoScrollWebview(Context context) {
		super(context);
		init();
	}

	public NoScrollWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NoScrollWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Scroll bars and the over-scroll edge effect are turned off because this view is sized to its
	 * content and has nothing of its own to scroll.
	 */
	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured to the full content height, so there is nothing left to scroll inside.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
