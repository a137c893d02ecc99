package com.zalmevik.hitv.download.bean.state;

import com.zalmevik.hitv.download.bean.DownloadTask;

/**
 * 下载任务状态
 * Each subclass stands for one state and has a fixed int value, the value stored in the
 * DOWNLOADSTATUS column. The shared instances live in DownloadContext (READY, DOWNLOADING, PAUSE,
 * FAILED, FINISHED).
 */
public abstract class TaskState {

	/**
	 * The value kept in the database for this state.
	 */
	public abstract int getStateValue();

	/**
	 * Run by DownloadTask.setState when the task enters this state. The download threads poll the
	 * state themselves, so nothing has to be done here.
	 */
	public void init(DownloadTask task) {
	}

	/**
	 * Run by DownloadTask.setState when the task leaves this state, before the new state's init.
	 */
	public void destory(DownloadTask task) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getStateValue() + ")";
	}
}
