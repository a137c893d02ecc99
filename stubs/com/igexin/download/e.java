/*
 * Stand-in for part of the igexin (Getui) push SDK: notification helpers of its downloads. a(int)
 * gives the notification id of a download; a(Context, String) makes the notification of a download
 * that failed or made no progress for too long.
 */
package com.igexin.download;

import android.app.Notification;
import android.content.Context;

public class e {

	/**
	 * Download notifications are numbered from here, away from the app's own ids.
	 */
	private static final int NOTIFICATION_ID_BASE = 0x4000;

	public static Notification a(Context context, String title) {
		return new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(title)
				.setContentText("下载失败")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.build();
	}

	public static int a(int id) {
		return NOTIFICATION_ID_BASE + id;
	}
}
