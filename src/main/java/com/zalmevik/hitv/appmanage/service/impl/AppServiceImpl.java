/*
 * Installs, launches and uninstalls apps by handing Android intents to the system package
 * installer, the app's launcher entry or the uninstall screen, and reads package details through
 * PackageManager. appInstall is the entry point for a finished download. It reports the start to
 * the remote service and records the installing state in the download database. It then builds the
 * APK path and passes it to installOrUpdateApkByApkPath. The int results are the private status
 * codes declared below, and a zero result only means the system screen or app was started, not
 * that the install, launch or removal finished.
 */
package com.zalmevik.hitv.appmanage.service.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zalmevik.hitv.appmanage.service.AppService;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.util.HiCommonServiceUtil;

import java.io.File;

public class AppServiceImpl implements AppService
{

    /**
     * Shared log tag for every message written through print.
     */
    private static final String TAG = "AppManageDebug";

    private static void print(String msg)
    {
        HiLog.i(TAG, msg);
    }

    // 运行APK状态值
    private static final int APKRUN_NORMAL = 0;

    /**
     * runApk returns this when the package lookup or the fallback launch throws, for example when
     * the package is not installed.
     */
    private static final int APKRUN_NOPACKNAME = 1;

    /**
     * runApk returns this when the package has no launch intent and no usable first activity.
     */
    private static final int APKRUN_FAIL = 2;

    // 安装状态值
    private static final int APKINSTALL_NORMAL = 0;

    /**
     * Returned for a null or empty APK path.
     */
    private static final int APKINSTALL_FILEPATHERROR = 1;

    /**
     * Returned when the path is given but the file is absent or has zero length.
     */
    private static final int APKINSTALL_FILENOTEXIST = 2;

    /**
     * Returned when startActivity throws while opening the installer.
     */
    private static final int APKINSTALL_EXCEPTION = 3;

    // 反安装状态值
    private static final int APKUNINSTALL_NORMAL = 0;

    /**
     * Returned by uninstallApkByPackName for a null or empty package name.
     */
    private static final int APKUNINSTALL_PACKAGENAMEERROR = 1;

    /**
     * Returned when the uninstall screen cannot be started.
     */
    private static final int APKUNINSTALL_EXCEPTION = 2;

    /**
     * 更新下载任务的安装状态
     * 
     * @param tId
     * @param installStatus
     */
    private synchronized void updateDownloadTaskInstallStatus(long tId, int installStatus)
    {
        // Database failures are logged and swallowed, so appInstall still goes on to open the
        // installer even if the installing state was not stored. Because the method is
        // synchronized, status writes made through this instance run one at a time.
        try {
            HiCommonServiceUtil.getDbService().updateDownloadTaskInstallStaus(tId, installStatus);
            print("!!!!*****updateDownloadTaskInstallStatus succ! taskId:" + tId + "   installStatus:" + installStatus);
        } catch (Exception e) {
            e.printStackTrace();
            print("********!!!!!!!!Sqlite update downloadTask installStatus error! Reason:" + e.toString());
        }
    }

    /**
     * 根据下载的任务信息安装APK
     * 
     * @param context
     * @param dt
     */
    @Override
    public int appInstall(Context context, DownloadTask dt)
    {
        // The remote report and the database update both happen before the path is checked, so
        // they run even when the result later comes back as 1 or 2.
        print("appInstall begin......");
        int installStatus;

        // 发送开始安装消息给远程服务
        HiCommonServiceUtil.getRemoteService().reportAppInstallStart(dt);
        print("send begin install message to HitvService succ!");
        // 更新下载任务安装状态为正在安装
        updateDownloadTaskInstallStatus(dt.getTaskId(), DownloadTask.STATUSINSTALL);
        print("update downloadTask install status succ!");

        // Example: save path /sdcard/apps and file name demo.apk give /sdcard/apps/demo.apk where
        // the separator is /.
        String apkFilePath = dt.getSavePath() + File.separator + dt.getFileName();

        installStatus = installOrUpdateApkByApkPath(context, apkFilePath);
        return installStatus;
    }

    /**
     * 根据包名查找PackageInfo
     * 
     * @param context
     * @param packName
     * 
     * 
     * @return
     */
    @Override
    public PackageInfo getPackageInfoByPackageName(Context context, String packName)
    {
        PackageInfo packInfo = null;
        PackageManager packManager = context.getPackageManager();
        try {
            // GET_ACTIVITIES fills packInfo.activities; a package that is not installed yields
            // null here instead of an exception.
            packInfo = packManager.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            packInfo = null;
        }
        return packInfo;
    }

    /**
     * 从APK文件中获取PackageInfo信息
     * 
     * @param context
     * @param APKFilePath
     * @return
     */
    @Override
    public PackageInfo getPackageInfoFromApkFile(Context context, String APKFilePath)
    {
        PackageInfo packInfo = null;
        PackageManager packManager = context.getPackageManager();
        try {
            // getPackageArchiveInfo parses the APK without installing it and returns null for a
            // file it cannot read. Any thrown exception is also folded into null.
            packInfo = packManager.getPackageArchiveInfo(APKFilePath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            packInfo = null;
            print("!!!!!!***Cannot get packInfo from APK, exception:" + e.toString());
        }

        return packInfo;
    }

    /**
     * 获取当前Context的PackageManager
     * 
     * @param context
     * @return
     */
    @Override
    public PackageManager getPackageManager(Context context)
    {
        return context.getPackageManager();
    }

    /**
     * 获取APK的VersionCode信息
     * 
     * @param context
     * @param APKfilePath
     * @return
     */
    @Override
    public String getVersionCodeFromApkFile(Context context, String APKfilePath)
    {
        PackageInfo packageInfo = getPackageInfoFromApkFile(context, APKfilePath);
        // An empty string, not null, signals that the APK could not be parsed, so callers must
        // check for "".
        String verCode = "";
        if (packageInfo != null) {
            print("!!!!!!*** Get PackInfo From " + APKfilePath + ", VersionCode is:" + packageInfo.versionCode);
            verCode = String.valueOf(packageInfo.versionCode);
        } else {
            print("!!!!!!*** Get NULL PackInfo From " + APKfilePath);
        }
        return verCode;
    }

    /**
     * 安装或更新APK
     * 
     * @param context
     * @param apkFile
     */
    @Override
    public void installOrUpdateApkByApkFile(Context context, File apkFile)
    {
        // Builds the same installer intent as installOrUpdateApkByApkPath, but with no path
        // checks, no status and no exception handling, so a failed startActivity reaches the
        // caller.
        Intent intent = new Intent();
        // NEW_TASK is required to start an activity from a context that is not an Activity, such
        // as an application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        // The package-archive MIME type routes the VIEW intent to the system package installer.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 安装或更新APK
     * 
     * @param context
     * @param APKFilePath
     */
    @Override
    public int installOrUpdateApkByApkPath(Context context, String APKFilePath)
    {
        int installStatus = APKINSTALL_NORMAL;
        File applicationFile;
        print("installOrUpdateApkByApkPath execute!!!");
        if (APKFilePath != null) {
            print("apkFilePath:" + APKFilePath);
        } else {
            print("apkFilePath is null!");
        }

        // Example: null or "" gives 1, and an existing zero-byte file gives 2. Only a non-empty
        // file reaches startActivity.
        if (APKFilePath == null || APKFilePath.equals("")) {
            installStatus = APKINSTALL_FILEPATHERROR;
        } else {
            print(" install start!!! ");
            applicationFile = new File(APKFilePath);
            if (!applicationFile.exists() || applicationFile.length() <= 0) {
                installStatus = APKINSTALL_FILENOTEXIST;
            } else {
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(applicationFile), "application/vnd.android.package-archive");
                    print("begin to start install activity!");
                    // This returns as soon as the installer screen opens, and the user still has
                    // to confirm, so 0 does not mean the app is installed.
                    context.startActivity(intent);
                } catch (Exception e) {
                    print("!!!!!!!!!!!!!!" + e.toString());
                    installStatus = APKINSTALL_EXCEPTION;
                }

            }
        }
        return installStatus;
    }

    /**
     * 运行安装完成的应用程序
     * 
     * @param context
     * @param packageName
     * @return
     */
    @Override
    public int runApk(Context context, String packageName)
    {
        int runStatus = APKRUN_NORMAL;
        PackageManager pckMan = context.getPackageManager();
        // The preferred path is the package's own launch intent, which is null when the package is
        // missing or has no launcher entry.
        Intent runIntent = pckMan.getLaunchIntentForPackage(packageName);
        if (runIntent != null) {
            // This startActivity is outside the try, so a failure here propagates to the caller
            // instead of becoming a status.
            context.startActivity(runIntent);
            print("Run APK(" + packageName + ") By Lanucher Intent Mode Succ!");
        } else {
            PackageInfo packageInfo;

            try {
                // As a fallback, the code starts the first activity in the list PackageManager
                // returns, which need not be the app's main screen.
                packageInfo = pckMan.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                // get the first application(package) activity
                if (packageInfo.activities != null && packageInfo.activities.length > 0) {
                    ActivityInfo activityInfo = packageInfo.activities[0];
                    if (activityInfo == null) {
                        runStatus = APKRUN_FAIL;
                        print("Run APK(" + packageName + ") By First Activity Mode Fail! activityInfo is null!");
                    } else {
                        String className = activityInfo.name;
                        Intent intent = new Intent();
                        ComponentName cn = new ComponentName(packageName, className);
                        intent.setComponent(cn);
                        context.startActivity(intent);
                        print("Run APK(" + packageName + ") By First Activity Mode Succ!");
                    }
                } else {
                    runStatus = APKRUN_FAIL;
                    print("Run APK(" + packageName + ") By First Activity Mode Fail! activitys[] is null or length is 0!");
                }
            } catch (Exception e) {
                // A NameNotFoundException for a missing package and a failed startActivity in the
                // fallback both end here as status 1.
                runStatus = APKRUN_NOPACKNAME;
            }
        }
        return runStatus;
    }

    /**
     * 根据apk路径反安装应用程序
     * 
     * @param context
     * @param apkFilePath
     */
    @Override
    public void uninstallApkByApkPath(Context context, String apkFilePath)
    {
        PackageManager pm = context.getPackageManager();
        // The package name is read from the APK file itself, so the file must still exist and
        // parse. If it does not, nothing is started and the caller gets no signal.
        PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            print("!!!!!!*** Get NULL PackInfo From " + apkFilePath + ", uninstall not started!");
            return;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Example: package com.example.demo becomes the URI package:com.example.demo, which
        // ACTION_DELETE opens in the system uninstall dialog.
        Uri packageUri = Uri.parse("package:" + appInfo.packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(uninstallIntent);
    }

    /**
     * 根据包名反安装应用程序
     * 
     * @param context
     * @param packName
     * @return
     */
    @Override
    public int uninstallApkByPackName(Context context, String packName)
    {
        int uninstallStatus = APKUNINSTALL_NORMAL;
        // Returns 1 for a null or empty name, 2 if the uninstall screen cannot be started, and 0
        // once it is shown; the user may still cancel.
        if (packName == null || packName.equals("")) {
            uninstallStatus = APKUNINSTALL_PACKAGENAMEERROR;
        } else {
            try {
                Uri packageUri = Uri.parse("package:" + packName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                context.startActivity(uninstallIntent);
            } catch (Exception e) {
                uninstallStatus = APKUNINSTALL_EXCEPTION;
                print("!!!!!!!!!!!!! " + e.toString());
            }
        }
        return uninstallStatus;
    }
}
