package com.zalmevik.hitv.download.bean.state;

import com.zalmevik.hitv.download.bean.DownloadTask;

/**
 * 准备下载: not stored, a task is set to Downloading before it is inserted
 */
public class Ready extends TaskState {

	@Override
	public int getStateValue() {
		return DownloadTask.STATUSREADY;
	}
}
