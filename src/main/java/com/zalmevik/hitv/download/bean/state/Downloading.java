/*
 * The downloading state of a task, stored as DownloadTask.STATUSDOWNLOADING.
 */
package com.zalmevik.hitv.download.bean.state;

import com.zalmevik.hitv.download.bean.DownloadTask;

/**
 * 下载中
 */
public class Downloading extends TaskState {

	@Override
	public int getStateValue() {
		return DownloadTask.STATUSDOWNLOADING;
	}
}
