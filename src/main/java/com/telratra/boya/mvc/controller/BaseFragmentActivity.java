/*
 * Unlike BaseActivity, this class has no intent or pre-view step and no image or toast helpers. It
 * still registers the screen with YibanApp's stack and maps the lifecycle callbacks to the same
 * page hooks.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telratra.boya.YibanApp;

/** The template of BaseActivity for the one tabbed screen, on the support library's FragmentActivity. */
public abstract class BaseFragmentActivity extends FragmentActivity {
	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YibanApp.getInstance().addActivity(this);
		// Creation runs only initView and then setViewStatus, so a subclass must read its intent
		// inside one of them.
		initView();
		setViewStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onPageResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPagePause();
	}

	@Override
	protected void onDestroy() {
		onPageDestroy();
		YibanApp.getInstance().finishActivity(this);
		super.onDestroy();
	}

	public void initView() {
	}

	public void setViewStatus() {
	}

	public void onPageResume() {
	}

	public void onPagePause() {
	}

	public void onPageDestroy() {
	}

	public Activity getActivity() {
		return this;
	}
}
