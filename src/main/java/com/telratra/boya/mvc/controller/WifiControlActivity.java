/*
 * Screen with one switch that reads and writes the boolean "wifi" key in the preferences returned
 * by YibanApp.getInstance().getShareWifi(), treating a missing key as true. initView inflates the
 * layout, tints the system bar, tiles a decoded background bitmap across the root layout, sets the
 * title bar, and wires the switch so each toggle commits the new value at once. The bitmap is kept
 * in a field so onPageDestroy can recycle it before calling the base destroy. Page resume and
 * pause forward page start/end and resume/pause events to the analytics agent.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.MySlipSwitch;
import com.telratra.boya.widget.SystemBarTintManager;

public class WifiControlActivity extends BaseActivity {
	private CustomTitleBar mTitleBar;
	private LinearLayout linearAll;
	private MySlipSwitch wifiSwitch;
	/**
	 * Decoded background, kept so onPageDestroy can recycle it; set to null once recycled.
	 */
	private Bitmap bmBack;
	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity());
	}
	@Override
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
	}

	@Override
	public void beforeInitView() {
		super.beforeInitView();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_wifi);
		Util.systemBarTint(new SystemBarTintManager(this),R.color.navi_green);
		linearAll=(LinearLayout) findViewById(R.id.linearAllBg);
		// 将背景图片帖满屏幕
		bmBack = BitmapFactory.decodeResource(getResources(),
				R.drawable.common_bg);
		BitmapDrawable mydrawable = new BitmapDrawable(getResources(), bmBack);
		// REPEAT on both axes tiles the bitmap at its own size instead of stretching it to the
		// layout.
		mydrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		mydrawable.setDither(true);
		linearAll.setBackgroundDrawable(mydrawable);
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this);
		mTitleBar.setCenterTitle(getResources().getString(
				R.string.page_wifi_set));
		wifiSwitch=(MySlipSwitch) findViewById(R.id.wifiSlipswitch);
		wifiSwitch.setImageResource(R.drawable.switch_onbg,
				R.drawable.switch_offbg, R.drawable.slip_btn);
	
		// Both calls read the same key, so they agree, and a first launch with no stored value
		// shows the switch on.
		wifiSwitch.setSwitchState(YibanApp.getInstance().getShareWifi().getBoolean("wifi", true));
		wifiSwitch.updateSwitchState(YibanApp.getInstance().getShareWifi().getBoolean("wifi", true));
		wifiSwitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			
			@Override
			public void onSwitched(boolean isSwitchOn) {
				// Each toggle writes the new state right away; commit writes synchronously, so the
				// value is stored before the callback returns.
				if(isSwitchOn){
					 SharedPreferences.Editor edit=YibanApp.getInstance().getShareWifi().edit();
					 edit.putBoolean("wifi", true);
					 edit.commit();
				}else{
					 SharedPreferences.Editor edit=YibanApp.getInstance().getShareWifi().edit();
					 edit.putBoolean("wifi", false);
					 edit.commit();
				}
			}
		});
	}

	@Override
	public void setViewStatus() {
	}
	@Override
	public void onPageDestroy() {
		// Skips work when initView never decoded the bitmap or it was already recycled, so a
		// repeated destroy does nothing.
		if (bmBack != null && !bmBack.isRecycled()) 
		{
			bmBack.recycle();
			bmBack=null;
		}
		super.onPageDestroy();
	}
}
