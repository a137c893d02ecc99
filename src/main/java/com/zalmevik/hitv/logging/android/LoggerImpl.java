/*
 * Routes each Logger level to the matching android.util.Log call, passing the tag and message
 * through unchanged.
 */
package com.zalmevik.hitv.logging.android;

import android.util.Log;

import com.zalmevik.hitv.logging.Logger;

public class LoggerImpl extends Logger {

	@Override
	protected void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	@Override
	protected void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	@Override
	protected void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Written at the same error priority as error(), so the two levels look alike in the log
	 * output.
	 */
	@Override
	protected void fetal(String tag, String msg) {
		Log.e(tag, msg);
	}

	@Override
	protected void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	@Override
	protected void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

}
