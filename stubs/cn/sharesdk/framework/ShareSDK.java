/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), which no package registry serves.
 * The stand-in OnekeyShare shares through Android's own share sheet, so there is no platform
 * connection to set up here: these life-cycle calls only note their arguments in the debug log.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

	private static final String TAG = "ShareSDK";

	public static void initSDK(Context context) {
		Log.d(TAG, "initSDK");
	}

	/** Connect timeout in milliseconds. */
	public static void setConnTimeout(int timeout) {
		Log.d(TAG, "setConnTimeout " + timeout);
	}

	/** Read timeout in milliseconds. */
	public static void setReadTimeout(int timeout) {
		Log.d(TAG, "setReadTimeout " + timeout);
	}

	public static void stopSDK(Context context) {
		Log.d(TAG, "stopSDK");
	}
}
