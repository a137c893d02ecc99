/*
 * Stand-in for part of the igexin (Getui) push SDK: the SDK's download list, one per process.
 * b(id) drops a download from the list once its last notification is made; the downloaded file
 * stays, since the install needs it.
 */
package com.igexin.download;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class d {

	private static d instance;

	private final Map<Integer, a> downloads = new ConcurrentHashMap<Integer, a>();

	private d() {
	}

	public static synchronized d a(Context context) {
		if (instance == null) {
			instance = new d();
		}
		return instance;
	}

	public void b(int id) {
		downloads.remove(id);
	}
}
