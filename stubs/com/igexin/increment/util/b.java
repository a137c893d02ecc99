/*
 * Stand-in for part of the igexin (Getui) push SDK: helpers of its pushed-app downloads. a() tells
 * whether the SD card can be written; the other methods make the download's notifications, by the
 * same notification ids as com.igexin.download.e.
 */
package com.igexin.increment.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;

public class b {

	public static boolean a() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 下载完成: tapping the notification sends installIntent as a broadcast within this app.
	 * old is the download's current notification, whose time is kept.
	 */
	public static Notification a(Context context, com.igexin.download.a download,
			Intent installIntent, Notification old) {
		installIntent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, download.a, installIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(download.d)
				.setContentText("下载完成，点击安装")
				.setWhen(old != null ? old.when : System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
	}

	/**
	 * 下载中: the size of the file so far. old is the download's current notification, whose time
	 * is kept.
	 */
	public static Notification a(Context context, Notification old, com.igexin.download.a download) {
		long size = download.e == null ? 0L : new File(download.e).length();
		return new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(download.d)
				.setContentText("已下载 " + Formatter.formatFileSize(context, size))
				.setProgress(0, 0, true)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setWhen(old != null ? old.when : System.currentTimeMillis())
				.build();
	}

	public static int a(int id) {
		return com.igexin.download.e.a(id);
	}
}
