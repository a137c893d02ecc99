package com.telratra.boya.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telratra.boya.R;

/**
 * 通用标题栏：左边返回键（或左侧文字），居中标题，右侧按钮；首页左侧另有向日葵和第二个按钮。
 * Every part but the centre title starts hidden: setActivity shows the back key, and the
 * display* methods show the other items.
 */
public class CustomTitleBar extends RelativeLayout {

	/** 返回键的回调 */
	public interface OnTitleBarBackListener {
		void onBtnBackPressed();
	}

	/** One turn of the sun flower, in milliseconds. */
	private static final long SUN_FLOWER_TURN = 10000;

	private Activity mActivity;
	private OnTitleBarBackListener mBackListener;
	/** False after setActivityNotClose: back only calls the listener. */
	private boolean mCloseActivity = true;

	private ImageView imgBack;
	private TextView tvLeftTitle;
	private TextView tvMainTitle;
	private LinearLayout linearLeftItem;
	private ImageView imgSunFlower;
	private ImageView imgLeftBtnTwo;
	private LinearLayout linearRightItem;
	private ImageView imgRightBtn;

	public CustomTitleBar(Context context) {
		super(context);
		init(context);
	}

	public CustomTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.widget_custom_titlebar, this, true);
		// 布局里没给背景时用导航绿，与状态栏颜色一致
		if (getBackground() == null) {
			setBackgroundResource(R.color.navi_green);
		}
		imgBack = (ImageView) findViewById(R.id.imgBack);
		tvLeftTitle = (TextView) findViewById(R.id.tvLeftTitle);
		tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
		linearLeftItem = (LinearLayout) findViewById(R.id.linearLeftItem);
		imgSunFlower = (ImageView) findViewById(R.id.imgSunFlower);
		imgLeftBtnTwo = (ImageView) findViewById(R.id.imgLeftBtnTwo);
		linearRightItem = (LinearLayout) findViewById(R.id.linearRightItem);
		imgRightBtn = (ImageView) findViewById(R.id.imgRightBtn);

		// The left title ("取消") stands in for the back key, so both go back.
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		};
		imgBack.setOnClickListener(backListener);
		tvLeftTitle.setOnClickListener(backListener);
	}

	/**
	 * The listener runs first; then the activity is finished unless setActivityNotClose bound it.
	 * A null activity (CaptureActivity's comment allows it) closes nothing.
	 */
	private void back() {
		if (mBackListener != null) {
			mBackListener.onBtnBackPressed();
		}
		if (mCloseActivity && mActivity != null) {
			mActivity.finish();
		}
	}

	/** 返回键关闭该activity */
	public void setActivity(Activity activity) {
		setActivity(activity, null);
	}

	/** 返回键先回调listener，再关闭activity */
	public void setActivity(Activity activity, OnTitleBarBackListener listener) {
		mActivity = activity;
		mBackListener = listener;
		mCloseActivity = true;
		imgBack.setVisibility(View.VISIBLE);
	}

	/** 返回键只回调listener，是否关闭由listener决定 */
	public void setActivityNotClose(Activity activity, OnTitleBarBackListener listener) {
		mActivity = activity;
		mBackListener = listener;
		mCloseActivity = false;
		imgBack.setVisibility(View.VISIBLE);
	}

	public void displayBackBtn(boolean display) {
		imgBack.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/** Text in the left slot, e.g. "取消" when the back key is hidden; tapping it goes back. */
	public void setLeftTitle(String title) {
		tvLeftTitle.setText(title);
		tvLeftTitle.setVisibility(View.VISIBLE);
	}

	public void setCenterTitle(int resId) {
		tvMainTitle.setText(resId);
	}

	public void setCenterTitle(String title) {
		tvMainTitle.setText(title);
	}

	/** 首页：左侧显示慢慢转动的向日葵 */
	public void showSunFlower() {
		imgSunFlower.setVisibility(View.VISIBLE);
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(SUN_FLOWER_TURN);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		imgSunFlower.startAnimation(rotate);
	}

	public void displayLeftItem(boolean display) {
		linearLeftItem.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	public void displayLeftBtnTwo(boolean display) {
		imgLeftBtnTwo.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	public void setLeftBtnTwoIcon(int resId) {
		imgLeftBtnTwo.setImageResource(resId);
	}

	/** The whole left item (sun flower and second button) takes the click. */
	public void setLeftBtnOnClickListener(View.OnClickListener listener) {
		linearLeftItem.setOnClickListener(listener);
	}

	public void displayRightItem(boolean display) {
		linearRightItem.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	public void displayRightBtn(boolean display) {
		imgRightBtn.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	public void setRightBtnIcon(int resId) {
		imgRightBtn.setImageResource(resId);
	}

	public void setRightBtnOnClickListener(View.OnClickListener listener) {
		imgRightBtn.setOnClickListener(listener);
	}
}
