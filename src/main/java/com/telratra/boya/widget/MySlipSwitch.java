/*
 * Drawing and sizing both read the bitmaps set by setImageResource, so it must be called before
 * the view is measured, and the off background is drawn at the on background's size. A tap toggles
 * the state through performClick, which redraws and notifies the listener. setSwitchState and
 * updateSwitchState change the state without calling the listener.
 */
package com.telratra.boya.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关控件：画开/关背景图，再把滑块画在右端（开）或左端（关）。点一下切换状态并回调。
 * The three images come from setImageResource(on background, off background, knob); the view
 * takes the size of the background.
 */
public class MySlipSwitch extends View {

	/** 开关状态改变的回调 */
	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	private Bitmap mSwitchOnBkg;
	private Bitmap mSwitchOffBkg;
	private Bitmap mSlipBtn;
	/**
	 * Starts on, so the knob is drawn at the right end until a state is set.
	 */
	private boolean mSwitchOn = true;
	private OnSwitchListener mOnSwitchListener;

	public MySlipSwitch(Context context) {
		super(context);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySlipSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 开背景、关背景、滑块 */
	public void setImageResource(int switchOnBkg, int switchOffBkg, int slipBtn) {
		mSwitchOnBkg = BitmapFactory.decodeResource(getResources(), switchOnBkg);
		mSwitchOffBkg = BitmapFactory.decodeResource(getResources(), switchOffBkg);
		mSlipBtn = BitmapFactory.decodeResource(getResources(), slipBtn);
		// requestLayout is needed because the measured size comes from the new on background.
		requestLayout();
		invalidate();
	}

	/** Sets the state without redrawing; updateSwitchState also redraws. */
	public void setSwitchState(boolean switchOn) {
		mSwitchOn = switchOn;
	}

	public void updateSwitchState(boolean switchOn) {
		mSwitchOn = switchOn;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mOnSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mSwitchOnBkg.getWidth(), mSwitchOnBkg.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mSwitchOn ? mSwitchOnBkg : mSwitchOffBkg, 0, 0, null);
		// 滑块垂直居中，开时靠右，关时靠左
		float btnLeft = mSwitchOn ? mSwitchOnBkg.getWidth() - mSlipBtn.getWidth() : 0;
		// Example: a 100x40 background and a 30x30 knob put the knob at left 70 when on (0 when
		// off) and top 5.
		float btnTop = (mSwitchOnBkg.getHeight() - mSlipBtn.getHeight()) / 2f;
		canvas.drawBitmap(mSlipBtn, btnLeft, btnTop, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a release inside the switch counts as a tap.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= 0 && event.getX() <= getWidth()
				&& event.getY() >= 0 && event.getY() <= getHeight()) {
			performClick();
		}
		// Every event is consumed, including ACTION_DOWN, which is what lets the later ACTION_UP
		// reach this view.
		return true;
	}

	/** 切换状态，重画并回调 */
	@Override
	public boolean performClick() {
		super.performClick();
		// super.performClick runs any OnClickListener before the state flips.
		mSwitchOn = !mSwitchOn;
		invalidate();
		if (mOnSwitchListener != null) {
			mOnSwitchListener.onSwitched(mSwitchOn);
		}
		return true;
	}
}
