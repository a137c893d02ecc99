package com.zalmevik.hitv.appmanage.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalmevik.hitv.download.bean.DownloadTask;

import java.io.File;

/**
 * 应用管理服务
 * 安装、运行、卸载APK，读取包信息
 */
public interface AppService {

	/**
	 * 根据下载的任务信息安装APK: marks the task as installing, then installs savePath/fileName.
	 * Returns the result of installOrUpdateApkByApkPath.
	 */
	int appInstall(Context context, DownloadTask dt);

	/**
	 * 根据包名查找PackageInfo, null when the package is not installed.
	 */
	PackageInfo getPackageInfoByPackageName(Context context, String packName);

	/**
	 * 读取APK文件的PackageInfo, null when the file cannot be parsed.
	 */
	PackageInfo getPackageInfoFromApkFile(Context context, String APKFilePath);

	PackageManager getPackageManager(Context context);

	/**
	 * 获取APK的VersionCode信息, "" when the file cannot be read.
	 */
	String getVersionCodeFromApkFile(Context context, String APKfilePath);

	/**
	 * 安装或更新APK
	 */
	void installOrUpdateApkByApkFile(Context context, File apkFile);

	/**
	 * 安装或更新APK: 0 ok, 1 bad path, 2 missing or empty file, 3 exception.
	 */
	int installOrUpdateApkByApkPath(Context context, String APKFilePath);

	/**
	 * 运行应用程序: 0 started, 1 package not found, 2 nothing to launch.
	 */
	int runApk(Context context, String packageName);

	/**
	 * 根据apk路径反安装应用程序
	 */
	void uninstallApkByApkPath(Context context, String apkFilePath);

	/**
	 * 根据包名反安装应用程序: 0 shown, 1 empty package name, 2 exception.
	 */
	int uninstallApkByPackName(Context context, String packName);
}
