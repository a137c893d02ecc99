/*
 * Stand-in for part of the igexin (Getui) push SDK: one download of its download list, as the
 * notifier (com.igexin.increment.service.a) reads it. The SDK's downloader fills the fields.
 */
package com.igexin.download;

import java.io.File;

public class a {

	/**
	 * Download id.
	 */
	public int a;

	/**
	 * Title shown in the download's notifications.
	 */
	public String d;

	/**
	 * Path of the downloaded file.
	 */
	public String e;

	/**
	 * Control: 1 when the user stopped the download.
	 */
	public int i;

	/**
	 * Status: 192 running, 193 paused, 200 finished, any other value failed.
	 */
	public int j;

	/**
	 * Bytes written to the file since the previous a().
	 */
	public long t;

	/**
	 * The download's last notification (finished or failed) has been made.
	 */
	public boolean M;

	/**
	 * The download's notification was removed because the user stopped it.
	 */
	public boolean N;

	private long size;

	/**
	 * Measures the file: t becomes its growth since the last call.
	 */
	public void a() {
		long current = e == null ? 0L : new File(e).length();
		t = current - size;
		size = current;
	}
}
