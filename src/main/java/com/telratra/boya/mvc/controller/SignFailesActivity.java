/*
 * Shows why a sign-in scan failed, using the "msg" extra, and offers one follow-up button. With
 * flagBind 1 the button reads as a bind action and opens BandPassPortActivity; otherwise it
 * reopens the scanner in CaptureActivity. In both cases this screen finishes after the button is
 * pressed.
 */
package com.telratra.boya.mvc.controller;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;
import com.telratra.little_zxing.activity.CaptureActivity;

/**
 * 签到失败返回提示页
 */
public class SignFailesActivity extends BaseActivity {

	private TextView tvFailed;
	private String msgFailed;
	private Button btnScan;
	private CustomTitleBar mTitleBar;
	private int flagBind;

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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initIntentParam(Intent intent) {
		if (intent.getExtras() != null) {
			msgFailed = intent.getStringExtra("msg");
			// Defaults to 0 when the extra is missing, and stays 0 when there are no extras at
			// all, which selects the scanner path.
			flagBind = intent.getIntExtra("flagBind", 0);
		}
	}

	@Override
	public void beforeInitView() {
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_signfailed);
		Util.systemBarTint(new SystemBarTintManager(SignFailesActivity.this), R.color.navi_green);
		btnScan = (Button) findViewById(R.id.btnScan);
		if (flagBind == 1)
			btnScan.setText("立即绑定");
		btnScan.setOnClickListener(new View.OnClickListener() {
			// 跳转到绑定界面或扫描界面
			@Override
			public void onClick(View arg0) {
				if (flagBind == 1) {
					Intent mIntent = new Intent(getActivity(),
							BandPassPortActivity.class);
					startActivity(mIntent);
				} else {
					Intent mIntent = new Intent(getActivity(),
							CaptureActivity.class);
					// CLEAR_TOP closes any activities above an existing CaptureActivity in the
					// task, so the scanner is brought forward instead of stacked again.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}

				// Finishes in both branches, so going back from the next screen skips this page.
				finish();
			}
		});

		tvFailed = (TextView) findViewById(R.id.tvScanFailed);
		tvFailed.setText("" + msgFailed);

	}

	@Override
	public void setViewStatus() {
		mTitleBar = (CustomTitleBar) findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setActivity(this);
		mTitleBar.setCenterTitle(getResources().getString(R.string.title_scan));
	}
}
