/*
 * Deletes files on a background thread so the caller is not blocked. The constructor stores either
 * one file or a list, depending on the mode, and run() passes each non-null file to
 * FileUtil.deleteDownloadFile, which retries with pauses. The fields as they stand when start() is
 * called decide what run() deletes, and a mode other than the two constants deletes nothing.
 */
package com.zalmevik.hitv.util;

import com.zalmevik.hitv.logging.HiLog;

import java.io.File;
import java.util.List;

public class FileDeleteThread extends Thread {

	private static final String TAG = "FileUtil";

	public static final int DELETESINGLEFILE = 0;

	public static final int DELETEMULTIPLEFILES = 1;

	private List<File> delFileList;

	private File delFile;

	private int delMode;

	public File getDelFile() {
		return delFile;
	}

	public List<File> getDelFileList() {
		return delFileList;
	}

	public int getDelMode() {
		return delMode;
	}

	public void setDelFile(File delFile) {
		this.delFile = delFile;
	}

	public void setDelFileList(List<File> delFileList) {
		this.delFileList = delFileList;
	}

	public void setDelMode(int delMode) {
		this.delMode = delMode;
	}

	/**
	 * Only the argument matching the mode is stored, and the other stays null. That argument must
	 * be non-null, because its path or size is logged here.
	 */
	public FileDeleteThread(File delFile, List<File> delFileList, int delMode) {
		setDelMode(delMode);
		if (this.delMode == DELETESINGLEFILE) {
			print("FileDeleteThread Constructor:Single File_"
							+ delFile.getPath());
			setDelFile(delFile);
		} else if (this.delMode == DELETEMULTIPLEFILES) {
			print("FileDeleteThread Constructor:Multiple File, ListSize:"
					+ delFileList.size());
			setDelFileList(delFileList);
		}
	}

	@Override
	public void run() {
		if (this.delMode == DELETESINGLEFILE) {
			if (this.delFile != null) {
				print("FileUtil.deleteDownloadFile Single:"
								+ this.delFile.getPath());
				FileUtil.deleteDownloadFile(this.delFile);
			}
		} else if (this.delMode == DELETEMULTIPLEFILES) {
			if (this.delFileList != null) {
				if (this.delFileList.size() > 0) {
					for (File df : this.delFileList) {
						if (df != null) {
							print("FileUtil.deleteDownloadFile exec:"
											+ df.getPath());
							FileUtil.deleteDownloadFile(df);
						}
					}
				}
			}
		}
	}

	private static void print(String message) {
		HiLog.i(TAG, message);
	}
}
