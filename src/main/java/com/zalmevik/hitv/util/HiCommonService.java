/*
 * Holds one process-wide set of services built from an Android Context. The first call to the
 * three-argument getInstance creates a DbServiceImpl, DownloadContext, DownloadServiceImpl and
 * AppServiceImpl and keeps the remote and environment services it is given. Later calls return
 * that same object and ignore their arguments. The no-argument getInstance only reads the stored
 * instance, so it returns null until the three-argument form has run once.
 */
package com.zalmevik.hitv.util;

import android.content.Context;

import com.zalmevik.hitv.appmanage.service.AppService;
import com.zalmevik.hitv.appmanage.service.impl.AppServiceImpl;
import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.database.service.impl.DbServiceImpl;
import com.zalmevik.hitv.download.bean.DownloadContext;
import com.zalmevik.hitv.download.service.DownloadService;
import com.zalmevik.hitv.download.service.impl.DownloadServiceImpl;
import com.zalmevik.hitv.environment.EnvironmentService;
import com.zalmevik.hitv.remoteservice.service.RemoteService;

/**
 * 
 * 公共サービスおプロバイダ
 * 
 */
public class HiCommonService {

	private static HiCommonService instance;

	/**
	 * アプリケーションコンテキスト
	 */
	private Context mContext;

	/**
	 * データベースのサービス
	 */
	private DbService dbService;

	/**
	 * ダウンロードコンテキスト
	 */
	private DownloadContext downloadContext;

	/**
	 * ダウンロードサービス
	 */
	private DownloadService downloadService;

	/**
	 * アプリ管理サービス
	 */
	private AppService appService;

	/**
	 * リモートサービス
	 */
	private RemoteService remoteService;

	/**
	 * 環境サービス
	 */
	private EnvironmentService environmentService;

	/**
	 * Private, so construction goes through getInstance. The Context is kept and also passed to
	 * DbServiceImpl, while the remote and environment services come from the caller.
	 */
	private HiCommonService(Context context, RemoteService remoteService,
			EnvironmentService environmentService) {
		this.mContext = context;
		this.dbService = new DbServiceImpl(context);
		this.downloadContext = new DownloadContext();
		this.downloadService = new DownloadServiceImpl();
		this.appService = new AppServiceImpl();
		this.remoteService = remoteService;
		this.environmentService = environmentService;
	}

	public static HiCommonService getInstance() {
		return instance;
	}

	/**
	 * Synchronized so that two first callers cannot both see null and build two instances.
	 */
	public static synchronized HiCommonService getInstance(Context context, RemoteService remoteService, EnvironmentService environmentService) {
		if (instance == null) {
			instance = new HiCommonService(context, remoteService, environmentService);
		}
		return instance;
	}

	public AppService getAppService() {
		return appService;
	}

	public DbService getDbService() {
		return dbService;
	}

	public DownloadContext getDownloadContext() {
		return downloadContext;
	}

	public DownloadService getDownloadService() {
		return downloadService;
	}

	public EnvironmentService getEnvironmentService() {
		return environmentService;
	}

	public RemoteService getRemoteService() {
		return remoteService;
	}

	public Context getmContext() {
		return mContext;
	}
}
