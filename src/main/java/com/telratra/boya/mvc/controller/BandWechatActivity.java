/*
 * Lets the user copy a fixed text to the clipboard and then jump to the app with package
 * com.tencent.mm. The copy image writes the literal "sample_account" to the clipboard. The other
 * image scans the installed packages on a worker thread, records a match in flagWechat and posts
 * message 0 to mHandler. The handler then either launches that app's launcher activity and
 * finishes this screen, or toasts that the app is not installed.
 */
package com.telratra.boya.mvc.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.CustomTitleBar;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.List;

public class BandWechatActivity extends BaseActivity {
	private CustomTitleBar mTitleBar;
	private ImageView imgCopy;
	private ImageView imgWechat;
	/**
	 * Written by the scan thread and read by mHandler. It is only ever set to true, so once a
	 * match is found it stays true for the life of this activity.
	 */
	private boolean flagWechat;
	/**
	 * Fetched on the first copy and reused after that.
	 */
	private ClipboardManager mClipboard;

	private Context mContext;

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
	public void initIntentParam(Intent intent) {
		super.initIntentParam(intent);
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.activity_wechat);


		mContext=this;
		Util.systemBarTint(new SystemBarTintManager(this), R.color.navi_green);
		initBar();

		imgCopy =(ImageView)findViewById(R.id.imgCopy);
		imgWechat =(ImageView)findViewById(R.id.imgWechat);

	}

	@Override
	public void setViewStatus() {
		super.setViewStatus();

		imgCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

					copyFromEditText();
			}
		});

		imgWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan runs on a worker thread, and its outcome goes back through mHandler so
				// that the toast or activity start happens on the handler's thread.
				new Thread() {
					@Override
					public void run() {

						final PackageManager pm = mContext.getPackageManager();
						//获取已安装的包
						List<PackageInfo> packs = pm.getInstalledPackages(0);

						for (int i = 0; i < packs.size(); i++) {
							PackageInfo p = packs.get(i);
							// Entries with a null versionName or packageName are skipped, so
							// equals is never called on a null package name.
							if (p.versionName == null  || p.packageName == null)  continue;
							if (p.packageName.equals("com.tencent.mm"))     //是否安装微信
							{
								flagWechat = true;
								break;
								}
						}

						// Sent whether or not a match was found; the handler decides what to do
						// from flagWechat.
						mHandler.sendEmptyMessage(0);
					}
				}.start();
			}
		});
	}

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){

			if(flagWechat) {
				Intent intent = new Intent();
				// Explicitly targets that package's LauncherUI activity with MAIN and LAUNCHER,
				// the same way a home-screen tap does. FLAG_ACTIVITY_NEW_TASK starts it in its own
				// task.
				ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(cmp);
				startActivity(intent);
				finish();
			}else {
				Toast.makeText(mContext, "您还没有安装微信！", Toast.LENGTH_SHORT).show();
			}

		}
	};

	private void copyFromEditText() {

		if (mClipboard == null){
			mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		}
		// The clip label is null, and the text is always the literal sample_account, not the
		// content of any field.
		ClipData clip = ClipData.newPlainText(null, "sample_account");
		// clip 就是最新粘贴过来的数据啦
		mClipboard.setPrimaryClip(clip);
		Toast.makeText(this,"已复制",Toast.LENGTH_SHORT).show();
	}

	private void initBar(){
		mTitleBar = (CustomTitleBar)findViewById(R.id.widget_custom_titlebar);
		mTitleBar.setCenterTitle(getResources().getString(R.string.port_focus));
		mTitleBar.setActivity(this);
	}
}
