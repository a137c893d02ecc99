package com.telratra.boya.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 嵌在外层ScrollView里的ScrollView。
 * While a finger is on it, the outer ScrollView (setParentView) may not take the touch, so this one
 * scrolls; once it is at its top and the finger pulls down, or at its bottom and the finger pushes
 * up, the outer one gets the touch back and scrolls the page.
 */
public class InnerScrollView extends ScrollView {

	private ScrollView parentView;
	private float mLastY;

	public InnerScrollView(Context context) {
		super(context);
	}

	public InnerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 外层的ScrollView */
	public void setParentView(ScrollView parentView) {
		this.parentView = parentView;
	}

	private void setParentScrollAble(boolean able) {
		if (parentView != null) {
			parentView.requestDisallowInterceptTouchEvent(!able);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
			setParentScrollAble(false);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			setParentScrollAble(false);
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			mLastY = ev.getY();
			int maxScrollY = getChildCount() == 0 ? 0
					: Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
			boolean atTop = getScrollY() <= 0;
			boolean atBottom = getScrollY() >= maxScrollY;
			setParentScrollAble((dy > 0 && atTop) || (dy < 0 && atBottom));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setParentScrollAble(true);
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
