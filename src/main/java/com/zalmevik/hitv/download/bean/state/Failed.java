/*
 * The failed state of a download task, stored as DownloadTask.STATUSFAIL.
 */
package com.zalmevik.hitv.download.bean.state;

import com.zalmevik.hitv.download.bean.DownloadTask;

/**
 * 下载失败
 */
public class Failed extends TaskState {

	@Override
	public int getStateValue() {
		return DownloadTask.STATUSFAIL;
	}
}
