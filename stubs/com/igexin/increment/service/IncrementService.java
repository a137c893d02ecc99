/*
 * Stand-in for part of the igexin (Getui) push SDK: the members of its pushed-app download service
 * that the notifier (a) uses. basicDataHelper is the SDK's database, null until the SDK opens it;
 * notificationInfoMap holds the data pushed with each download by download id; notifyDownloadSuccess
 * reports a finished download by requesting the address that came with it.
 */
package com.igexin.increment.service;

import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IncrementService {

	private static final String TAG = "IncrementService";

	public static SQLiteOpenHelper basicDataHelper;

	public static Map<Integer, com.igexin.increment.data.b> notificationInfoMap =
			new ConcurrentHashMap<Integer, com.igexin.increment.data.b>();

	public static void notifyDownloadSuccess(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					Log.d(TAG, "download success reported: " + conn.getResponseCode());
					conn.disconnect();
				} catch (IOException e) {
					Log.w(TAG, "download success not reported: " + e);
				}
			}
		}.start();
	}
}
