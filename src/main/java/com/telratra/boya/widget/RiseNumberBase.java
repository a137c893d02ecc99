/*
 * Declares chainable setup calls that return RiseNumberTextView, plus start and an EndListener
 * hook.
 */
package com.telratra.boya.widget;

public interface RiseNumberBase {

	/**
	 * 设置动画持续时间
	 */
	public RiseNumberTextView setDuration(long mDuration);

	public void start();

	public RiseNumberTextView withNumber(float number);

	public RiseNumberTextView withNumber(int number);

	public void setOnEnd(RiseNumberTextView.EndListener callback);
}
