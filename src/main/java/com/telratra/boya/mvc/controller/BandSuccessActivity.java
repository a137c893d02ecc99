/*
 * Shows the passport-binding success screen under the same title as the scan screen. Tapping the
 * chat image opens BandWechatActivity and closes this screen, so it is not left on the back stack.
 * Page resume and pause report page start, page end and session timing to the analytics agent.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

public class BandSuccessActivity extends BaseActivity {
	private CustomTitleBar mTitleBar;
	private ImageView imgChat;

	@Override
	public void onPageResume() {
		super.onPageResume();
		// 统计页面
		MobclickAgent.onPageStart(TAG);
		// 统计时长
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_port_success);
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		initBar();
		imgChat =(ImageView)findViewById(R.id.imgChat);
		imgChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is built from the base context, and finish() right after starting
				// means going back from the next screen skips this one.
				Intent intent=new Intent(BandSuccessActivity.this.getBaseContext(),BandWechatActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();

	}
	
	private void initBar(){
		mTitleBar = (CustomTitleBar)findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.port_scan));
		mTitleBar.setActivity(this);
	}
}
