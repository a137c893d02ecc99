/*
 * Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi), which no package registry
 * serves. The app shows no Baidu map view, so there is nothing to load: initialize() only notes
 * the call in the debug log.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

	public static void initialize(Context context) {
		Log.d("SDKInitializer", "initialize");
	}
}
