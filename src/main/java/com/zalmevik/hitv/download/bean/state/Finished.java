/*
 * The finished state of a download task, stored as DownloadTask.STATUSFINISH.
 */
package com.zalmevik.hitv.download.bean.state;

import com.zalmevik.hitv.download.bean.DownloadTask;

/**
 * 下载完成
 */
public class Finished extends TaskState {

	@Override
	public int getStateValue() {
		return DownloadTask.STATUSFINISH;
	}
}
