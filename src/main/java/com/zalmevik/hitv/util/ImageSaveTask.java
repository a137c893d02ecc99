package com.zalmevik.hitv.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalmevik.hitv.logging.HiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageSaveTask implements Runnable {
	String fileName;
	Bitmap bitmap;

	public ImageSaveTask(Bitmap bitmap, String fileName) {
		this.fileName = fileName;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {	
		saveBitmapToFile(bitmap, fileName);
	}

	/**
	 * Subclasses decide whether there is room to save, and returning false skips the write.
	 */
	public abstract boolean checkStatus();

	private void saveBitmapToFile(Bitmap bitmap, String path) {
		if ((bitmap == null) || (TextUtils.isEmpty(path))) {
			HiLog.w("trying to save null bitmap");
			return;
		}

		if (!checkStatus()) {
			HiLog.w("Low free space onsd, do not cache " + path);
			return;
		}

		File file = new File(path);
		File realFile = new File(path + ".tmp");
		OutputStream outStream = null;
		try {
			// The bitmap is written to the same path with ".tmp" appended. An existing file at
			// the target is removed only after that write succeeds, and the temp file is then
			// renamed into place.
			outStream = new FileOutputStream(realFile);
			if (!bitmap.isRecycled() && bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
				if (file.exists()) {
					file.delete();
				}
				realFile.renameTo(new File(path));
			} else {
				// A recycled bitmap cannot be compressed, so nothing is written.
				realFile.delete();
				return;
			}
			HiLog.i("Image saved.");
		} catch (Exception e) {
			realFile.delete();
			HiLog.w("Image saved failed! FileNotFoundException");
		} finally {
			if (null != outStream) {
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
