/*
 * Records app download and install events as NotifyTask rows through the shared DbService and
 * reads them back. Database exceptions are caught and written to the log under a fixed tag instead
 * of reaching callers. addNotifyTask copies the app fields from a DownloadTask, adds the action
 * code, user data and creation time, then hands the record to insertNotifyTask. A token string is
 * kept per instance through its getter and setter.
 */
package com.zalmevik.hitv.remoteservice.service;

import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.remoteservice.bean.NotifyTask;
import com.zalmevik.hitv.util.CalculateDate;
import com.zalmevik.hitv.util.HiCommonServiceUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoteService {

	/**
	 * Tag used by print for every message from this class.
	 */
	private final static String TAG = "RemoteServiceDebug";

	public static void print(String str) {
		HiLog.i(TAG, str);
	}

	/**
	 * Starts empty; only getNewToken and setNewToken read or change it.
	 */
	private String newToken = "";

	public RemoteService() {
		super();
	}

	/**
	 * Synchronized on this instance, so concurrent calls on one RemoteService insert one record at
	 * a time. downloadActionType is stored unchanged as ACTIONTYPE, so it should be one of
	 * NotifyTask's codes 0 to 7.
	 */
	public synchronized void addNotifyTask(DownloadTask task,
	        int downloadActionType, String loginName, Long subscriberId) {
		NotifyTask nt = new NotifyTask();
		nt.setAppId(task.getAppId());
		nt.setAppName(task.getAppName());
		nt.setAppSize(task.getAppSize());
		nt.setAppPackName(task.getAppPackName());
		nt.setAppVersion(task.getAppVersion());
		nt.setApkVersion(task.getApkVersion());
		nt.setAppIconUrl(task.getAppIconUrl());
		nt.setDeveloper(task.getDeveloper());
		nt.setActionType(downloadActionType);
		nt.setLoginName(loginName);
		nt.setSubscriberId(subscriberId);
		// The time is taken here, when the record is built, not when the download event began.
		nt.setCreateDate(CalculateDate.today().getTime());
		this.insertNotifyTask(nt);
	}

	/**
	 * Looked up again on every call rather than cached, so each query or insert uses whatever
	 * service HiCommonServiceUtil returns at that moment.
	 */
	public DbService getDbService() {
		return HiCommonServiceUtil.getDbService();
	}

	public String getNewToken() {
		return this.newToken;
	}

	public List<NotifyTask> getNotifyTasks() {
		// If the query throws, this empty list is what the caller gets, so an empty result cannot
		// tell "no rows" from "query failed".
		List<NotifyTask> notifyTasks = new ArrayList<NotifyTask>();
		try {
			notifyTasks = getDbService().getNotifyTasks();
		} catch (Exception e2) {
			print("********!!!!!!!!Sqlite query all NotifyTasks error! Reason:"
			        + e2.toString());
		}
		return notifyTasks;
	}

	/**
	 * Failures are logged and not rethrown, so the caller cannot tell whether the row was stored.
	 */
	public void insertNotifyTask(NotifyTask task) {
		try {
			getDbService().insertNotifyTask(task);
		} catch (Exception e) {
			print("********!!!!!!!!Sqlite Insert NotifyTask error! Reason:"
			        + e.toString());
		}
	}

	public List<Object> queryInstalledApps() {
		return null;
	}

	public void reportAppInstallFinish(DownloadTask task) {
	}

	public void reportAppInstallFinish(NotifyTask task) {
	}

	public void reportAppInstallStart(DownloadTask task) {
	}

	public void reportAppInstallStart(NotifyTask task) {
	}

	public void reportAppUninstalled(Object appInfo) {
	}

	public void reportDownloadCancel(DownloadTask task) {
	}

	public void reportDownloadCancel(NotifyTask task) {
	}

	public void reportDownloadFinish(DownloadTask task) {
	}

	public void reportDownloadFinish(NotifyTask task) {
	}

	public void reportDownloadPause(DownloadTask task) {
	}

	public void reportDownloadPause(NotifyTask task) {
	}

	public void reportDownloadResume(DownloadTask task) {
	}

	public void reportDownloadResume(NotifyTask task) {
	}

	public void reportDownloadStart(DownloadTask task) {
	}

	public void reportDownloadStart(NotifyTask task) {
	}

	public void retryNotifyHitvService() {
	}

	public void setNewToken(String newToken) {
		this.newToken = newToken;
	}

}
