/*
 * Stand-in for part of the igexin (Getui) push SDK: access to the SDK's table of pushed downloads
 * ("basic data"), in the database of IncrementService.basicDataHelper. b(id) deletes the row of a
 * finished download.
 */
package com.igexin.increment.a;

import android.database.sqlite.SQLiteOpenHelper;

public class a {

	private static final String TABLE = "basic_data";
	private static final String DOWNLOAD_ID = "download_id";

	private final SQLiteOpenHelper helper;

	public a(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void b(int downloadId) {
		// No helper: the SDK has not opened its database, so nothing is stored.
		if (helper == null) {
			return;
		}
		helper.getWritableDatabase().delete(TABLE, DOWNLOAD_ID + "=?",
				new String[] { String.valueOf(downloadId) });
	}
}
