/*
 * Pairs one DownloadTask with a count of download tasks still left, as a plain holder with no
 * logic of its own; the constructors fill either or both fields.
 */
package com.zalmevik.hitv.download.bean;

public class DownloadingInfo {
	private DownloadTask downloadingTask;
	/**
	 * Stays 0 when a constructor without a count is used.
	 */
	private int leftDownloadTaskNum;

	public DownloadingInfo() {

	}

	public DownloadingInfo(DownloadTask downloadingTask) {
		this.downloadingTask = downloadingTask;
	}

	public DownloadingInfo(DownloadTask downloadingTask, int leftDownloadTaskNum) {
		this.downloadingTask = downloadingTask;
		this.leftDownloadTaskNum = leftDownloadTaskNum;
	}

	public DownloadTask getDownloadingTask() {
		return downloadingTask;
	}

	public int getLeftDownloadTaskNum() {
		return leftDownloadTaskNum;
	}

	public void setDownloadingTask(DownloadTask downloadingTask) {
		this.downloadingTask = downloadingTask;
	}

	public void setLeftDownloadTaskNum(int leftDownloadTaskNum) {
		this.leftDownloadTaskNum = leftDownloadTaskNum;
	}
}
