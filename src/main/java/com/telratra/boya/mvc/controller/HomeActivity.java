/*
 * Runs the app's main tabbed screen. initView registers a receiver for two broadcast actions, may
 * warn about using mobile data, starts an asynchronous version check and a background service, and
 * stores the screen size in the app singleton. It then inflates the layout and wires the tab
 * indicator so that each tap sets the shared index field before calling showPage, which reads that
 * field to pick the fragment tag for the replace transaction. On destroy it unregisters the
 * receiver, resets app-level flags, stops two services and clears every tab fragment and the image
 * memory cache. The back key opens a quit confirmation instead of leaving the screen.
 */
package com.telratra.boya.mvc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.igexin.slavesdk.MessageManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.telratra.boya.R;
import com.telratra.boya.YibanApp;
import com.telratra.boya.interfaces.Qry;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.mvc.model.VersionInfo;
import com.telratra.boya.mvc.view.EventFragment;
import com.telratra.boya.mvc.view.FoundFragment;
import com.telratra.boya.mvc.view.FragmentIndicatior;
import com.telratra.boya.mvc.view.PavilionFragment;
import com.telratra.boya.mvc.view.RelevantFragment;
import com.telratra.boya.mvc.view.ScoreFragment;
import com.telratra.boya.tcpip.HttpQry;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.YibanAsyTask;
import com.telratra.boya.util.DownLoadManager;
import com.telratra.boya.util.Static;
import com.telratra.boya.util.Util;
import com.telratra.boya.widget.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Main tabbed screen. Tabs are addressed by a 1-based index (1 score, 2 pavilion, 3 event, 4
 * relevant, 5 found), and that index also picks the fragment tag in showPage.
 */
public class HomeActivity extends BaseFragmentActivity {
	private FragmentIndicatior fragmentIndicatior;
	private ImageView imgShade;
	/**
	 * Current 1-based tab: the indicator listener writes it as which + 1, and showPage reads it.
	 * It starts at 1 so that the first showPage call from setViewStatus uses the score tag.
	 */
	private int index = 1;
	private SystemBarTintManager manager;
	
	//地图广播
	private SDKReceiver mReceiver;

	@Override
	public void onPagePause() {
		super.onPagePause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPageResume() {
		super.onPageResume();
		MobclickAgent.onResume(this);
		// On resume the warning appears only while the app's change-wifi-notify flag is still
		// true. The flag is cleared right after, so the warning does not come back on every later
		// resume.
		if(!Util.isWifiDataEnable(getApplicationContext()) && Util.isGPRSDataEnable(getApplicationContext())
				&& !YibanApp.getInstance().isFlagQuti() && YibanApp.getInstance().isChangeWifiNotify()) {
			Util.showWifiDialog(this);
			YibanApp.getInstance().setChangeWifiNotify(false);
		}
	}

	@Override
	public void initView() {
		//注册 SDK 广播监听者
        IntentFilter iFilter = new IntentFilter();
        // The receiver listens for exactly these two action strings, and onReceive only logs them.
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mReceiver = new SDKReceiver();
        registerReceiver(mReceiver, iFilter);
		
		MessageManager.getInstance().initialize(getApplicationContext());
		
		// Unlike the resume check, this one ignores the notify flag, so it runs on every initView
		// when Wi-Fi is off and mobile data is on. Clearing the flag afterwards stops onPageResume
		// from showing a second dialog right away.
		if (!Util.isWifiDataEnable(getApplicationContext())
				&& Util.isGPRSDataEnable(getApplicationContext())
				&& !YibanApp.getInstance().isFlagQuti()) {
			Util.showWifiDialog(this);
			YibanApp.getInstance().setChangeWifiNotify(false);
		}
		// The request runs asynchronously; CheckVersonQry.showSuggestMsg handles the reply.
		CheckVersonQry mCheckVersonQry = new CheckVersonQry(
				getActivity(), Static.getVersionName(getActivity()));
		mCheckVersonQry.doQuery();

		Intent mIntent = new Intent();
		mIntent.setAction("com.lql.service.ServiceDemo");
		mIntent.setPackage(this.getPackageName());
		// clear() later stops this same service, using the same action and package.
		this.startService(mIntent); // 开启Service

		// Stores the display size in the app singleton before the layout and tabs are set up.
		showDest();
		setContentView(R.layout.activity_home);
		
		manager = new SystemBarTintManager(this);
		imgShade = (ImageView)findViewById(R.id.imgShade);
		Util.systemBarTint(manager, R.color.navi_green);
		
		fragmentIndicatior = (FragmentIndicatior) findViewById(R.id.indicator);
		fragmentIndicatior
				.setOnIndicateListener(new FragmentIndicatior.OnIndicateListener() {
					@Override
					public void onIndicate(View v, int which) {
						User user = User.getCurrentUser();
						// The indicator reports a 0-based which, so which 2 becomes index 3, the
						// event tab. The field must be set before showPage, because showPage reads
						// the field, not its argument, to choose the tag.
						index = which + 1;
						// On tabs 1-3 and 5 the "more" marker is on only for a logged-in user with
						// unread system or private messages or the stored mark flag. Logged-out
						// users (empty uname) never get it.
						if (index != 4) {
							if (!"".equals(user.uname)) {
								if (YibanApp.getInstance().getSharePush().getInt("systemNum", 0) == 0
										&& YibanApp.getInstance().getSharePush().getInt("privateNum", 0) == 0
										&& !YibanApp.getInstance().getSharePush().getBoolean("mark", false)) {
									FragmentIndicatior.flagMoreMsg(which, false);
								} else {
									FragmentIndicatior.flagMoreMsg(which, true);
								}
							} else {
								FragmentIndicatior.flagMoreMsg(which, false);
							}
						}

						if (index == 1) {
							showPage(ScoreFragment.getInstance());
						} else if (index == 2) {
							showPage(PavilionFragment.getInstance());
						} else if (index == 3) {
							showPage(EventFragment.getInstance());
						} else if (index == 4) {
							if ("".equals(user.uname)) {
								FragmentIndicatior.flagMoreMsg(which, false);
							}

							showPage(RelevantFragment.getInstance());
						} else if (index == Util.INDEX_FOUND) {
							showPage(FoundFragment.getInstance());
						}
					}
				});
		
		imgShade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap hides the shade if it is visible; nothing in this class shows it.
				if(imgShade.getVisibility() == View.VISIBLE) {
					imgShade.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void setViewStatus() {
		showPage(ScoreFragment.getInstance());
	}

	/**
	 * The tag comes from the index field, not from the fragment argument. If the index is outside
	 * 1-5, an empty transaction is committed. setViewStatus relies on the initial index of 1.
	 */
	private void showPage(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Each time the pavilion tab is shown, its display mode is set to 3 and its search word is
		// cleared. Returning to the tab therefore drops any earlier search.
		if (index == 2) {
			PavilionFragment.getInstance().setFlagShowPavi(3);
			PavilionFragment.getInstance().setSearchWord("");
			ft.replace(R.id.home, fragment, "INDEX_PAVILION");
		} else if (index == 3) {
			ft.replace(R.id.home, fragment, "INDEX_EVENT");
		} else if (index == 1) {
			ft.replace(R.id.home, fragment, "INDEX_SCORE");
		} else if (index == 4) {
			ft.replace(R.id.home, fragment, "INDEX_REVELENT");
		} else if (index == Util.INDEX_FOUND) {
			ft.replace(R.id.home, fragment, "INDEX_FOUND");
		}
		ft.commit();
	}

	@Override
	public void onPageDestroy() {
		super.onPageDestroy();
		// This pairs with registerReceiver in initView. Android throws IllegalArgumentException
		// when unregistering a receiver that was never registered, so this relies on initView
		// having run.
		unregisterReceiver(mReceiver);
		YibanApp.getInstance().setFlagRefreshEvent(false);// 第一次未加载；
		YibanApp.getInstance().setFlagRefreshPavi(false);// 第一次未加载；

		// Together with the two flags above, this returns the event and pavilion state in the app
		// singleton to its first-launch values.
		YibanApp.getInstance().setEventInit(true);
		YibanApp.getInstance().setFlagPavi(0);

		clear();

		ImageLoader.getInstance().clearMemoryCache();

		YibanApp.getInstance().clearLocation();

	}

	private void clear() {
		Intent intentPavi = new Intent();
		intentPavi.setAction("com.lql.service.ServiceDemo");
		intentPavi.setPackage(this.getPackageName());
		this.stopService(intentPavi); // 停止Service

		// Stops a second service, addressed by its own action within this package.
		Intent intentGetui = new Intent();
		intentGetui.setAction("com.boya.service.getui");
		intentGetui.setPackage(this.getPackageName());
		this.stopService(intentGetui); // 停止Service

		// Calls clear on the instance returned by each tab's getInstance, for all five tabs.
		ScoreFragment.getInstance().clear();
		PavilionFragment.getInstance().clear();
		EventFragment.getInstance().clear();
		RelevantFragment.getInstance().clear();
		FoundFragment.getInstance().clear();
	}

	private void showDest() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		YibanApp.getInstance().setScreenWidth(dm.widthPixels);
		YibanApp.getInstance().setScreenHeight(dm.heightPixels);
		YibanApp.getInstance().setDensityDpi(dm.densityDpi);

		Log.d(TAG, dm.widthPixels + "-----" + dm.heightPixels + "------"
				+ dm.density + "------" + dm.densityDpi + "-----");
	}

	Dialog exitDialog;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The dialog is built once and then reused. Returning true consumes the back
			// ACTION_DOWN, so the default back handling does not run. Other keys, and the back
			// ACTION_UP, go to super.
			if (null == exitDialog) {
				exitDialog = new AlertDialog.Builder(HomeActivity.this)
						.setMessage(getString(R.string.msg_quit))
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Confirming quits through the app singleton's AppExit,
										// not just this activity's finish.
										YibanApp.getInstance().AppExit();
									}
								})
						.setNeutralButton(R.string.btn_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
			}
			exitDialog.show();
			return true;

		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Sends the current version name and "android" to the common_upgrade endpoint and starts an
	 * update download when the reply says a newer version exists.
	 */
	final class CheckVersonQry implements Qry {
		private String CurrentVersion;
		private Activity act;

		public CheckVersonQry(Activity act, String CurrentVersion) {
			this.CurrentVersion = CurrentVersion;
			this.act = act;
		}

		@Override
		public void doQuery() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("os", "android");
			params.put("version", CurrentVersion);
			new YibanAsyTask(act, this).execute(new HttpQry(
					"common_upgrade", params));
		}

		@Override
		public void showResult(JSONObject jsonObj) {

		}

		@Override
		public boolean showSuggestMsg(Jresp result) {
			// Only a response code of 1 is acted on. Every path returns false.
			if (result.response == 1) {
				VersionInfo versioninfo = new VersionInfo();
				versioninfo = VersionInfo
						.getVersionInfoFromJson(result.jsonData);
				if (versioninfo == null)
					return false;
				else {
					// The download manager is built for any parsed version info, but startUpdata
					// runs only when isnew is true.
					DownLoadManager  downloadmanager = new DownLoadManager(act,versioninfo);
					if (versioninfo.isnew)
						downloadmanager.startUpdata();

				}
			}
			return false;
		}

		@Override
		public void showError(int errCode, String msg) {
		}
	}
	
    /**
     * Only logs which of the two registered actions arrived; any other action does nothing.
     */
    public class SDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (s.equals("permission check error")) {
                Log.d(TAG,"百度地图key验证错误");
            } else if (s.equals("network error")) {
                Log.d(TAG,"百度地图网络错误");
            }
        }
    }
}
