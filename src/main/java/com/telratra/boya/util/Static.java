/*
 * Holds app-wide settings (server and share addresses, network error codes and a disconnect
 * message) and static helpers that read the stored session ID, the telephony device ID and the
 * installed version name from a Context. Each helper works on its own and reads fresh on every
 * call, with no caching.
 */
package com.telratra.boya.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Static {

	public static String LOTTERY_SHARE_URL = "http://www.sample.example";
    public static String USER_AGREEMENT_URL = "http://www.sample.example";
	private static final String SERVER_LOC_NEW = "http://mobile.sample-dev.example/dianping/api4c/?";
	private static final String SERVER_NORMAL_NEW = "http://mobile.sample.example/dianping/api4c/index.php?";
	private static final String SERVER_TEST_NEW = "http://mobile.sample-m.example/dianping/api4c/?";
	private static final String SHARE_SERVER_LOC = "http://10.21.168.128";
	private static final String SHARE_SERVER_PRE = "http://beta.sample.example";
	private static final String SHARE_SERVER_NORMAL = "http://www.sample.example";
	private static final String SHARE_SERVER_TEST = "http://alpha.sample.example";
	/**
	 * Not final, so any caller may reassign it at runtime. It starts as the normal server address.
	 */
	public static String SERVER_URL = SERVER_NORMAL_NEW;
	public static int NETWORK_ERR = 99;
	public static int NETWORK_ERR_HASDATA = 98;
	public static String MESSAGE = "网络已经断开，请检查连接！";
	public static int CLIENT_TYPE = 2;

    public static String getsessID(Context ctx){
        // 从共享参数读取登录凭证
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("sessIDInfo", Context.MODE_PRIVATE);
        String sessID = null;
        try {
            // Returns null when nothing is stored under "sessID" or when the read throws; the
            // exception is only logged.
            sessID = sharedPreferences.getString("sessID", null);

        } catch (Exception ex) {
            Log.d("getLoginResult", "", ex);
        }


        return sessID;
    }
	/** 获取设备ID **/
	public static String getAppuuid(Context ctx) {
		String appuuid = null;
	   	TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);  
	   	// The value from getDeviceId is returned unchanged, with no fallback.
	   	appuuid = tm.getDeviceId();
	   	return appuuid;
	}

	public static String getVersionName(Context ctx){
		// 获取packagemanager的实例
		PackageManager packageManager = ctx.getPackageManager();
		String versionName = null;
		// getPackageName()是当前应用的包名
		try {
			// Flags 0 asks for no extra package details, since only versionName is read.
			PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On NameNotFoundException the trace is printed and null is returned.
			e.printStackTrace();
		}

		return versionName;

	}
}
