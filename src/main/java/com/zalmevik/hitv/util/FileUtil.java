/*
 * Static helpers for download files: running a permission command on a path, deleting files with
 * retries, removing a task's part files, classifying a save path, summing sizes under a directory
 * and building file names. In deletePartFiles, getPartFilePath builds each part's path, and a
 * failed plain delete falls back to the retrying deleteDownloadFile. The delete and permission
 * helpers log caught exceptions instead of throwing them. Of these, only
 * deleteDownloadFileWithResult reports failure to the caller.
 */
package com.zalmevik.hitv.util;

import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.bean.Part;
import com.zalmevik.hitv.logging.HiLog;

import java.io.File;

/**
 * 
 * 文件类公共操作类
 * 
 */
public class FileUtil {

	private static final String TAG = "FileUtil";

	public FileUtil() {
		super();
	}

	/**
	 * The mode text is joined to the path with one space and run as a single command line, so it
	 * must carry the command itself. Runtime.exec splits that line on whitespace, and the call
	 * waits for the process to end, logging exit status 0 as success.
	 */
	public static void changeMode(String dirPath, String mode) {
		print("==================chmod dir path: " + dirPath);
		File file = new File(dirPath);
		if (file != null && file.exists()) {
			try {
				// 指定されたコマンドを実行し、ファイル属性を修正
				Process p = Runtime.getRuntime().exec(mode + " " + dirPath);
				int status = p.waitFor();
				if (status == 0) {
					print("==================chmod "+ dirPath + "(" + mode + ") succ!!!");
				} else {
					print("==================chmod "+ dirPath + "(" + mode + ") failed!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				print("===============chmod " + dirPath + "(" + mode+ ") exception! Reason:" + e.toString());
			}
		} else {
			print("================changeMode dir(" + dirPath+ ") failed, File/Dir not exist!");
		}
	}

	/**
	 * 
	 * ファイルを削除する
	 * 
	 * @param delFile
	 *            : 削除ファイルのローカルパス
	 * 
	 */
	public static void deleteDownloadFile(File delFile) {
		if (delFile.exists()) {
			try {
				// Makes at most six delete attempts (i from 0 to 5), sleeping 600 ms after each
				// failure, about 3.6 s in all. An interrupt during a sleep is caught and stops the
				// retries.
				for (int i = 0; i <= 5; i++) {
					if (delFile.delete()) {
						print("******delFile.delete() exec successfully! DelteFile:"
								+ delFile.getAbsolutePath());
						break;
					}
					print("******delFile.delete() return false! RetryTimes:"
							+ (i + 1) + "**********");
					Thread.sleep(600);
					if (i == 5) {
						print("*******delFile.delete() return false and try 3 times! Delete Failed!");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				print("--------Exception happans in deleteDownloadFile function! Reason:"
						+ e.toString());
				print("--------Quit for deleteDownloadFile------------");
			}
		}
	}

	/**
	 * 
	 * ファイルを削除する(成功の場合、trueを返す)
	 * 
	 * @param delFile
	 *            : 削除ファイルのローカルパス
	 * 
	 */
	public static boolean deleteDownloadFileWithResult(File delFile) {
		// Starts true, so a path that does not exist counts as deleted. It turns false only after
		// the sixth failed attempt or an exception.
		boolean result = true;
		if (delFile.exists()) {
			try {
				for (int i = 0; i <= 5; i++) {
					if (delFile.delete()) {
						print("******delFile.delete() exec successfully! DelteFile:"
								+ delFile.getAbsolutePath());
						result = true;
						break;
					}
					print("******delFile.delete() return false! RetryTimes:"
							+ (i + 1) + "**********");
					Thread.sleep(600);
					if (i == 5) {
						print("*******delFile.delete() return false and try 3 times! Delete Failed!");
						result = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				print("--------Exception happans in deleteDownloadFile function! Reason:"
						+ e.toString());
				print("--------Quit for deleteDownloadFile------------");
				result = false;
			}
		}
		return result;
	}

	/**
	 * 
	 * 
	 * タスク属性の臨時性ファイルを削除する
	 * 
	 * @param downloadTask
	 *            :下载任务
	 * 
	 */
	public static void deletePartFiles(DownloadTask downloadTask) {
		// Each part is first deleted once directly, and only a failed delete moves on to the
		// slower retrying helper.
		for (Part p : downloadTask.getParts()) {
			File readyFile = new File(getPartFilePath(downloadTask, p));
			if (readyFile.exists()) {
				if (!readyFile.delete()) {
					deleteDownloadFile(readyFile);
				}
			}
		}
	}

	/**
	 * 
	 * 
	 * ダウンロード実装方式を取得する　:data/dataまたはsdcard
	 * 
	 * @param savePath
	 *            : 保存パス
	 * 
	 */
	public static int getAppDownloadMode(String savePath) {
		// Lowercasing makes the match case-insensitive, and the internal check runs first. For
		// example, "/mnt/SDCard/x" becomes "/mnt/sdcard/x" and yields 1, while a path with neither
		// marker yields -1.
		savePath = savePath.toLowerCase();
		int index = savePath.indexOf("/data/data/");
		if (index >= 0) {// internal storage
			return 0;
		}
		index = savePath.indexOf("sdcard/");
		if (index >= 0) {// SD card
			return 1;
		}
		return -1;
	}

	/**
	 * 
	 * ファイルディレクトリを指定したファイルサイズの取得
	 * 
	 * @param f
	 *            :ファイルパス
	 * 
	 * @return -1: ファイルの存在なし
	 * 
	 */
	public static long getAppDownloadSizeInDir(File f) {
		long size = 0;
		if (f.exists()) {
			if (f.isFile()) {
				return f.length();
			} else {
				File flist[] = f.listFiles();
				if (flist == null) {
					return size;
				}
				for (File file : flist) {
					if (file.getName() != null && !file.getName().equals("")) {
						size += getAppDownloadSizeInDir(file);
					}
				}
			}
		} else {
			return -1;
		}
		return size;
	}

	public static String getFileName(long appId) {
		return String.valueOf(appId)
				+ String.valueOf(CalculateDate.today().getTime());
	}

	public static String getFileName(String path) {
		String name = null;
		// Returns the text after the last slash, so "a/b.apk" gives "b.apk" and "dir/" gives an
		// empty string. A path with no slash gives null.
		if (path.indexOf("/") != -1) {
			name = path.substring(path.lastIndexOf("/") + 1, path.length());
		}
		return name;
	}

	/**
	 * 
	 * 
	 * ファイルディレクトリを指定したファイルサイズの取得
	 * 
	 * @param f
	 *            :ファイル
	 * 
	 * @return -1: ファイルの存在なし
	 * 
	 */
	public static long getFileSizeInDir(File f) {
		long size = 0;
		if (f.exists()) {
			if (f.isFile()) {
				return f.length();
			} else {
				File flist[] = f.listFiles();
				if (flist == null) {
					return size;
				}
				for (File file : flist) {
					size += getFileSizeInDir(file);
				}
			}
		} else {
			return -1;
		}
		return size;
	}

	/**
	 * 
	 * タスク属性よりタスクパートファイルのパスを取得
	 * 
	 * @param downloadTask
	 *            : タスク属性
	 * 
	 * @param p
	 *            : タスクパート属性
	 * 
	 */
	public static String getPartFilePath(DownloadTask downloadTask, Part p) {
		return downloadTask.getSavePath() + File.separator + p.getPartName();
	}

	private static void print(String message) {
		HiLog.i(TAG, message);
	}
}
