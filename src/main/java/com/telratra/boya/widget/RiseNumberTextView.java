/*
 * The setters store a target and a duration and return the view for chaining; start() then builds
 * a fresh ValueAnimator from those fields and writes each animated value into the text.
 */
package com.telratra.boya.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * 数字从0增长到目标值的TextView。
 * withNumber(int) counts in whole numbers; withNumber(float) shows two decimals.
 */
public class RiseNumberTextView extends TextView implements RiseNumberBase {

	/** 动画结束的回调 */
	public interface EndListener {
		void onEndFinish();
	}

	private static final long DEFAULT_DURATION = 1500;

	/**
	 * Picks the animator type and the text format; the last withNumber call decides it, and with
	 * neither call made the float path runs from 0 to 0 and shows 0.00.
	 */
	private boolean mIsInt;
	private int mIntNumber;
	private float mFloatNumber;
	private long mDuration = DEFAULT_DURATION;
	private EndListener mEndListener;
	/**
	 * At least one integer digit and exactly two decimals: 3.14159 shows as 3.14 and 0.5 as 0.50.
	 */
	private final DecimalFormat mFloatFormat = new DecimalFormat("##0.00");

	public RiseNumberTextView(Context context) {
		super(context);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public RiseNumberTextView withNumber(int number) {
		mIntNumber = number;
		mIsInt = true;
		return this;
	}

	@Override
	public RiseNumberTextView withNumber(float number) {
		mFloatNumber = number;
		mIsInt = false;
		return this;
	}

	@Override
	public RiseNumberTextView setDuration(long duration) {
		mDuration = duration;
		return this;
	}

	/** The listener is read when the count ends, so it may be set after start(). */
	@Override
	public void setOnEnd(EndListener callback) {
		mEndListener = callback;
	}

	@Override
	public void start() {
		ValueAnimator animator;
		if (mIsInt) {
			// Counting always starts at 0, so a negative target counts down.
			animator = ValueAnimator.ofInt(0, mIntNumber);
		} else {
			animator = ValueAnimator.ofFloat(0, mFloatNumber);
		}
		animator.setDuration(mDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (mIsInt) {
					setText(String.valueOf(animation.getAnimatedValue()));
				} else {
					setText(mFloatFormat.format(animation.getAnimatedValue()));
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mEndListener != null) {
					mEndListener.onEndFinish();
				}
			}
		});
		// No interpolator is set, so the animator's default applies and the count speeds up and
		// then slows down rather than moving evenly.
		animator.start();
	}
}
