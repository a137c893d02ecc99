/*
 * Static shortcuts that fetch each service from the shared HiCommonService through its no-argument
 * getInstance. Every call reads the instance again, so these work only after
 * HiCommonService.getInstance(context, remoteService, environmentService) has run. Before that the
 * instance is null and each method throws NullPointerException.
 */
package com.zalmevik.hitv.util;

import android.content.Context;

import com.zalmevik.hitv.appmanage.service.AppService;
import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.download.bean.DownloadContext;
import com.zalmevik.hitv.download.service.DownloadService;
import com.zalmevik.hitv.environment.EnvironmentService;
import com.zalmevik.hitv.remoteservice.service.RemoteService;

/**
 * サービスクラスのユーティリティ
 */
public class HiCommonServiceUtil {
	public static AppService getAppService() {
		return HiCommonService.getInstance().getAppService();
	}

	/**
	 * Returns the Context kept at first initialization, read through getmContext.
	 */
	public static Context getContext() {
		return HiCommonService.getInstance().getmContext();
	}

	public static DbService getDbService() {
		return HiCommonService.getInstance().getDbService();
	}

	public static DownloadContext getDownloadConatext() {
		return HiCommonService.getInstance().getDownloadContext();
	}

	public static DownloadService getDownloadService() {
		return HiCommonService.getInstance().getDownloadService();
	}

	public static EnvironmentService getEnvironmnetService() {
		return HiCommonService.getInstance().getEnvironmentService();
	}

	public static RemoteService getRemoteService() {
		return HiCommonService.getInstance().getRemoteService();
	}
}
