/*
 * The paused state of a download task, stored as DownloadTask.STATUSPENDING.
 */
package com.zalmevik.hitv.download.bean.state;

import com.zalmevik.hitv.download.bean.DownloadTask;

/**
 * 暂停
 */
public class Pause extends TaskState {

	@Override
	public int getStateValue() {
		return DownloadTask.STATUSPENDING;
	}
}
