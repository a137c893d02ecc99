package com.zalmevik.hitv.download.service;

import android.content.Context;

import com.zalmevik.hitv.appmanage.service.AppService;
import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.environment.EnvironmentService;

import java.util.List;

/**
 * 下载任务管理服务
 * 添加、暂停、继续、取消和删除下载任务，保存下载进度，发送下载通知
 * The int results are the error codes of DownloadTask (0 started, -2 already finished, ...).
 */
public interface DownloadService {

	//****************Services used by the download threads**********************

	Context getContext();

	AppService getAppService();

	EnvironmentService getEnvironmentService();

	DbService getDbService();

	//****************Start and exit**********************

	/**
	 * Loads the stored tasks into the download context; downloading ones become paused.
	 */
	void initDownloadTask();

	/**
	 * Pauses every task and removes it from the download context.
	 */
	void clearDownloadTaskForExitAppStore();

	//****************Database**********************

	boolean insertDownloadingThread(DownloadTask downloadTask);

	void finishDownloadDbProcess(long downloadTaskId);

	void updateDownloadApkVersion(long downloadTaskId, String apkVersion);

	/**
	 * The error code is kept for status 2 and the end date for status 6.
	 */
	void updateDownloadStatus(long downloadTaskId, int status, Integer errorCode, Long endDate);

	/**
	 * Progress of the part of the task that starts at startPos.
	 */
	void updateDownloadingThreadSize(long downloadTaskId, long startPos, long currentLength);

	boolean deleteDownloadTask(long downloadTaskId);

	void deleteDownloadingThreadByTaskId(long downloadTaskId);

	//****************Start and resume**********************

	void startBatchDownloadTask(List<DownloadTask> downloadTasks);

	/**
	 * 创建下载任务, or continues the unfinished one of the same app and version.
	 */
	int doDownloadTask(DownloadTask r);

	/**
	 * 创建非SmartTV类型的下载任务
	 */
	int createDownloadTask(DownloadTask downloadTask);

	/**
	 * Resumes every paused and failed task.
	 */
	void startAllDownloadTask();

	/**
	 * 重新启动该下载任务
	 */
	int resumeDownloadTask(DownloadTask r);

	//****************Delete finished tasks**********************

	DownloadTask getFinishedDownloadTaskByPackNameAndAppVersion(String packName, String appVersion);

	void deleteDownloadTaskAfterInstall(String appPackageName, String appVersion);

	void deleteDownloadTask(DownloadTask d);

	void deleteAllDownloadTask();

	void deleteAllUpgradeDownloadTask();

	//****************Cancel unfinished tasks**********************

	void cancelDownloadTask(DownloadTask d);

	void CancelAllDownloadTask();

	void CancelAllUpgradeDownloadTask();

	//****************Pause**********************

	void pauseAllDownloadTask();

	void pauseDownloadTask(DownloadTask r);

	void pauseAllUpgradeDownloadTask();

	//****************Reports to the remote service**********************

	void reportDownloadStart(DownloadTask task);

	void reportDownloadCancel(DownloadTask task);

	void reportDownloadPause(DownloadTask task);

	void reportDownloadResume(DownloadTask task);

	void reportDownloadFinish(DownloadTask task);
}
