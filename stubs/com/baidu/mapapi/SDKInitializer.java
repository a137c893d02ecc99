/*
 * Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi), which no package registry
 * serves. The map stand-ins beside it need nothing loaded first, so initialize() only notes the
 * call in the debug log.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

	public static void initialize(Context context) {
		Log.d("SDKInitializer", "initialize");
	}
}
