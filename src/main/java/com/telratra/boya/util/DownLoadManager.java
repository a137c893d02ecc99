/*
 * Offers an update, downloads the package and starts its installation, all driven from the UI:
 * startUpdata shows the offer, confirming calls downLoadApk, which opens a progress dialog and
 * runs DownLoadTask on a background thread. The task streams the download to a file, feeding
 * percentages into mProgressDialog through onProgressUpdate. onPostExecute closes the dialog, then
 * either installs the file or reports the failure. mProgressDialog is shared between downLoadApk
 * and the task's main-thread callbacks, so it must exist before the task starts.
 */
package com.telratra.boya.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.telratra.boya.R;
import com.telratra.boya.mvc.model.VersionInfo;

/**
 * App update from the common_upgrade result: offers the new version, downloads info.downUrl into
 * the app's external download folder with a progress dialog, then hands the file to the package
 * installer. A forced update (isforce) cannot be put off.
 */
public class DownLoadManager {
	private static final String TAG = "DownLoadManager";
	private Activity mActivity;
	private VersionInfo mVersionInfo;
	private ProgressDialog mProgressDialog;

	public DownLoadManager(Activity activity, VersionInfo versionInfo) {
		this.mActivity = activity;
		this.mVersionInfo = versionInfo;
	}

	/**
	 * Shows the update dialog (version and intro); confirming starts the download.
	 */
	public void startUpdata() {
		// For a forced update the dialog ignores the back key and gets no negative button below,
		// so OK is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getString(R.string.page_setting_version_update) + " " + mVersionInfo.version)
				.setMessage(mVersionInfo.intro)
				.setCancelable(!mVersionInfo.isforce)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downLoadApk();
					}
				});
		if (!mVersionInfo.isforce) {
			builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.create().show();
	}

	/**
	 * Tells the user the installed version is the newest.
	 */
	public void showVersionIsNewDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.page_setting_version_update)
				.setMessage(R.string.page_setting_check_version_no_update)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void downLoadApk() {
		// This returns null when external storage is not available; the user then gets a toast and
		// no dialog or task is started.
		File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			Toast.makeText(mActivity, R.string.update_nosdcard_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Assigned before execute because onProgressUpdate and onPostExecute dereference it.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(mActivity.getString(R.string.page_setting_version_update) + " " + mVersionInfo.version);
		mProgressDialog.setMax(100);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The name comes from the version, so version 2.1 writes update_2.1.apk, and a file left
		// by an earlier attempt at the same version is overwritten.
		new DownLoadTask().execute(new File(dir, "update_" + mVersionInfo.version + ".apk"));
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}

	/**
	 * Downloads downUrl into the given file, publishing the percentage when the length is known.
	 * Returns the file, or null when the download failed.
	 */
	private class DownLoadTask extends AsyncTask<File, Integer, File> {

		@Override
		protected File doInBackground(File... files) {
			File file = files[0];
			HttpURLConnection conn = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				conn = (HttpURLConnection) new URL(mVersionInfo.downUrl).openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				// Error statuses return null before any file is opened, which leads to the failure
				// path in onPostExecute.
				if (conn.getResponseCode() >= 400) {
					Log.d(TAG, "download status=" + conn.getResponseCode());
					return null;
				}
				// This is -1 when the server sends no length; no progress is then published and
				// the bar stays at 0.
				int total = conn.getContentLength();
				is = conn.getInputStream();
				os = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int read = 0;
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					read += len;
					if (total > 0) {
						// The 100L makes the product a long, so large downloads do not overflow
						// int; 4096 read of 8192 gives 50.
						publishProgress((int) (read * 100L / total));
					}
				}
				os.flush();
				return file;
			} catch (IOException e) {
				Log.d(TAG, "download failed: " + e);
				// Removes the partly written file so a truncated package is never handed to the
				// installer.
				file.delete();
				return null;
			} finally {
				// Runs on success and failure alike, closing both streams and the connection.
				try {
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File file) {
			mProgressDialog.dismiss();
			if (file == null) {
				Toast.makeText(mActivity, R.string.update_download_error, Toast.LENGTH_SHORT).show();
				// A forced update is offered again.
				if (mVersionInfo.isforce) {
					// Re-shows the non-cancelable offer, so the user can only retry.
					startUpdata();
				}
			} else {
				installApk(file);
			}
		}
	}
}
