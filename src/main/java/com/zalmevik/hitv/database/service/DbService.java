package com.zalmevik.hitv.database.service;

import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.bean.Part;
import com.zalmevik.hitv.remoteservice.bean.NotifyTask;

import java.util.List;

/**
 * 下载数据库服务
 * Tables DownloadTask, DownloadingThread (one row per part) and NotifyTask. Status values are those
 * of TaskState.getStateValue(): 0 downloading, 1 pause, 2 failed, 6 finished.
 */
public interface DbService {

	/**
	 * 删除所有下载任务, returns the number of rows removed.
	 */
	int deleteDownloadTask();

	/**
	 * 删除一个下载任务, returns the number of rows removed.
	 */
	int deleteDownloadTask(long taskId);

	/**
	 * Removes the task and its part rows together.
	 */
	void deleteDownloadingThreadAndDownloadTask(long taskId);

	void deleteDownloadingThreadByTaskId(long taskId);

	int deleteNotifyTask(long taskId);

	/**
	 * 下载完成: sets the task finished with its end date and removes its part rows.
	 */
	void finishDownloadDbProcess(long taskId);

	List<DownloadTask> getDownloadTasks();

	DownloadTask getFinishedDownloadTaskByPackNameAndApkVersion(String packName, String apkVersion);

	DownloadTask getFinishedDownloadTaskByPackNameAndAppVersion(String packName, String appVersion);

	DownloadTask getInstalledFinishedDownloadTaskByPackNameAndApkVersion(String packName, String apkVersion);

	List<NotifyTask> getNotifyTasks();

	List<Part> getPartsByTaskId(long taskId);

	/**
	 * Returns the new task id, -1 on failure.
	 */
	long insertDownloadTask(DownloadTask downloadTask);

	/**
	 * Inserts the task, splits it into threadSize parts and inserts one row per part.
	 * Returns 0 on success and 1 on failure.
	 */
	int insertDownloadTaskAndDownloadingThreads(DownloadTask downloadTask);

	/**
	 * Inserts one row per part of the task.
	 */
	boolean insertDownloadingThread(DownloadTask downloadTask);

	long insertNotifyTask(NotifyTask notifyTasks);

	boolean updateDownloadSize(long taskId, long downloadedSize);

	/**
	 * The error code is kept only for status 2 and the end date only for status 6.
	 */
	boolean updateDownloadStatus(long taskId, int downloadStatus, Integer errorCode, Long endDate);

	boolean updateDownloadTaskApkVersion(long taskId, String apkVersion);

	boolean updateDownloadTaskInstallStaus(long taskId, int installStatus);

	boolean updateDownloadTaskSavePath(long taskId, String fullPath);

	/**
	 * Progress of the part of the task that starts at startPos.
	 */
	void updateDownloadingThreadSize(long taskId, long startPos, long downloadedSize);

	/**
	 * Progress of one part row, by its THREADID.
	 */
	boolean updateDownloadingThreadSize(long threadId, long downloadedSize);

	/**
	 * Every downloading task (0) becomes paused (1).
	 */
	void updateDownloadingToPause();

	/**
	 * Every failed task (2) becomes paused (1), with its error code reset.
	 */
	void updateFailTaskToPause();
}
