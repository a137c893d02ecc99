/*
 * Stand-in for part of the igexin (Getui) push SDK: its install dialog, which shows the progress of
 * a pushed download. The dialog is not part of the app; here the progress is written to the log.
 */
package com.igexin.increment.view;

import android.util.Log;

public class IncrementDialogView {

	private static final String TAG = "IncrementDialogView";

	public static void updateProcessBarStatus(int downloadId, int percent, String filePath) {
		Log.d(TAG, "download " + downloadId + ": " + percent + "% " + filePath);
	}
}
