package com.telratra.boya.widget;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 状态栏着色。
 * With a translucent status bar (KitKat and later, set by the theme or the window flag) a view of
 * the status bar's height is laid over the top of the decor view and takes the colour. Without
 * one, Lollipop and later colour the bar through the window itself; older systems keep theirs.
 */
public class SystemBarTintManager {

	private final Window mWindow;
	/** The tint view; null when the status bar is not translucent. */
	private View mStatusBarTintView;
	private boolean mStatusBarTintEnabled;
	private int mStatusBarColorRes;

	public SystemBarTintManager(Activity activity) {
		mWindow = activity.getWindow();
		boolean translucent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (mWindow.getAttributes().flags
						& WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		if (translucent) {
			ViewGroup decorView = (ViewGroup) mWindow.getDecorView();
			mStatusBarTintView = new View(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
			params.gravity = Gravity.TOP;
			mStatusBarTintView.setLayoutParams(params);
			mStatusBarTintView.setVisibility(View.GONE);
			decorView.addView(mStatusBarTintView);
		}
	}

	private static int getStatusBarHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintEnabled = enabled;
		if (mStatusBarTintView != null) {
			mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		} else {
			applyWindowColor();
		}
	}

	/** 设置状态栏颜色（颜色或图片资源） */
	public void setStatusBarTintResource(int res) {
		mStatusBarColorRes = res;
		if (mStatusBarTintView != null) {
			mStatusBarTintView.setBackgroundResource(res);
		} else {
			applyWindowColor();
		}
	}

	/** Colours the bar through the window once tinting is on and a colour is given. */
	private void applyWindowColor() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
				|| !mStatusBarTintEnabled || mStatusBarColorRes == 0) {
			return;
		}
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		mWindow.setStatusBarColor(mWindow.getContext().getResources().getColor(mStatusBarColorRes));
	}
}
