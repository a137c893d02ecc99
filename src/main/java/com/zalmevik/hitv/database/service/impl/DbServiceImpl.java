/*
 * Stores download tasks, the byte range and progress of each download thread, and notify tasks in
 * SQLite, implementing DbService. Each data-access method first calls getReadableDatabase or
 * getWritableDatabase, which put a connection from DatabaseHelper into the shared mSQLiteDatabase
 * field. It then runs its query or update and closes that connection before it returns. These
 * methods are synchronized on the instance, so calls on one object run one at a time. Writes that
 * span the DownloadTask and DownloadingThread tables run in a transaction, and query rows are
 * mapped to DownloadTask, Part and NotifyTask by column position.
 */
package com.zalmevik.hitv.database.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalmevik.hitv.database.DatabaseHelper;
import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.bean.Part;
import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.remoteservice.bean.NotifyTask;
import com.zalmevik.hitv.util.CalculateDate;

import java.util.ArrayList;
import java.util.List;

public class DbServiceImpl implements DbService {
    /**
     * Tag shared by print() and by the Log.i calls in the insert and status-update methods.
     */
    private static final String TAG = "DbServiceTest";

    private Context mContext = null;
    /**
     * Holds the connection for the call in progress. Each get*Database call replaces it and the
     * same call closes it, so no method may expect it to stay open after another method runs.
     */
    private SQLiteDatabase mSQLiteDatabase = null;
    /**
     * Created once in the constructor; every connection used by this class comes from this helper.
     */
    private DatabaseHelper mDatabaseHelper = null;

    public DbServiceImpl(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext);
    }

    private static void print(String msg){
    	HiLog.i(TAG, msg);
    }

    private static void printCheck(String msg){
        HiLog.i("downloadCheck", msg);
    }

    /**
     * Closes the helper itself, while closeDatabase only closes the connection taken for the
     * current call.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Needs an earlier getReadableDatabase or getWritableDatabase call, because mSQLiteDatabase
     * starts out null.
     */
    public void closeDatabase() {
        mSQLiteDatabase.close();
    }

    @Override
    public synchronized int deleteDownloadTask() {
        getWritableDatabase();
        int i = mSQLiteDatabase.delete("DownloadTask", null, null);
        closeDatabase();
        return i;
    }

    @Override
    public synchronized int deleteDownloadTask(long taskId) {
        getWritableDatabase();
        // Deletes only the task row; its DownloadingThread rows stay unless
        // deleteDownloadingThreadByTaskId or deleteDownloadingThreadAndDownloadTask is also
        // called.
        int i = mSQLiteDatabase.delete("DownloadTask", "TASKID=" + taskId, null);
        closeDatabase();
        return i;
    }

    @Override
    public synchronized void deleteDownloadingThreadAndDownloadTask(long taskId) {
        getWritableDatabase();
        // The transaction makes both deletes commit together. If either execSQL throws,
        // endTransaction rolls both back and the exception leaves the method.
        mSQLiteDatabase.beginTransaction();
        try {
            mSQLiteDatabase.execSQL("delete from DownloadingThread where TASKID=?",
                    new Object[]{taskId});
            mSQLiteDatabase.execSQL("delete from DownloadTask where TASKID=?", new Object[]{taskId});
            // Must stay the last step in the try, because endTransaction commits only when this
            // mark was set.
            mSQLiteDatabase.setTransactionSuccessful();
        } finally {
            mSQLiteDatabase.endTransaction();
        }
        mSQLiteDatabase.close();
    }

    @Override
    public synchronized void deleteDownloadingThreadByTaskId(long taskId) {
        getWritableDatabase();
        mSQLiteDatabase.execSQL("delete from DownloadingThread where TASKID=?",
                new Object[]{taskId});
        closeDatabase();
    }

    @Override
    public synchronized int deleteNotifyTask(long taskId) {
        getWritableDatabase();
        int i = mSQLiteDatabase.delete("NotifyTask", "TASKID=" + taskId, null);
        closeDatabase();
        return i;
    }

    @Override
    public synchronized void finishDownloadDbProcess(long taskId) {
        getWritableDatabase();
        // Marking the task finished and removing its thread rows happen in one transaction, so a
        // crash can't leave a finished task that still has part rows.
        mSQLiteDatabase.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            // 6: finished
            cv.put("DOWNLOADSTATUS", DownloadTask.STATUSFINISH);
            // Clears any earlier error so that a finished task carries no error code.
            cv.put("ERRORCODE", "");
            cv.put("ENDDATE", CalculateDate.today().getTime());
            mSQLiteDatabase.update("DownloadTask", cv, "TASKID=" + taskId, null);
            // With the part rows gone, getPartsByTaskId for this task returns an empty list
            // afterwards.
            mSQLiteDatabase.execSQL("delete from DownloadingThread where TASKID=?",
                    new Object[]{taskId});
            mSQLiteDatabase.setTransactionSuccessful();
        } finally {
            mSQLiteDatabase.endTransaction();
        }
        mSQLiteDatabase.close();
    }

    @Override
    public synchronized List<DownloadTask> getDownloadTasks() {
        getReadableDatabase();
        Cursor cursor = mSQLiteDatabase.rawQuery("select * from DownloadTask", null);
        
        List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        // The loop works as a block that can be exited early and runs at most once: it stops at
        // once on an empty result, and otherwise stops after all rows are read.
        while (cursor != null) {
            int cnt = cursor.getCount();
            if (0 >= cnt) {
                break;
            }

            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (cursor.moveToNext()) {
                // Columns are read by position, so the DownloadTask table's column order must
                // match indices 0 to 26 used here.
                long taskId = cursor.getLong(0);
                long appId = cursor.getLong(1);
                String appName = cursor.getString(2);
                long appSize = cursor.getLong(3);
                String appVersion = cursor.getString(4);
                String apkVersion = cursor.getString(5);
                String appPackName = cursor.getString(6);
                String appIconUrl = cursor.getString(7);
                String iconCachePath = cursor.getString(8);
                String appDownloadUrl = cursor.getString(9);
                String developer = cursor.getString(10);
                String savePath = cursor.getString(11);
                String fileName = cursor.getString(12);
                int downloadStatus = cursor.getInt(13);
                int installStatus = cursor.getInt(14);
                int threadSize = cursor.getInt(15);
                String loginName = cursor.getString(16);
                Long subscriberId = cursor.getLong(17);
                long downloadSize = cursor.getLong(18);
                long createDate = cursor.getLong(19);
                Long endDate = cursor.getLong(20);
                Integer downloadType = cursor.getInt(21);
                int storeType = cursor.getInt(22);
                Integer errorCode = cursor.getInt(23);
                String genreInfo = cursor.getString(24);
                String sessionId = cursor.getString(25);
                int networkFlag = cursor.getInt(26);
                // The constructor takes downloadType and storeType before createDate and endDate,
                // which is a different order from columns 19 to 22. Keep that in mind when editing
                // the argument list.
                DownloadTask downloadTask = new DownloadTask(taskId, appId, appName, appSize,
                        appVersion, apkVersion, appPackName, appIconUrl, iconCachePath, appDownloadUrl,
                        developer, savePath, fileName, downloadStatus, installStatus, threadSize,
                        loginName, subscriberId, downloadSize,
                        downloadType, storeType, createDate, endDate, errorCode, genreInfo, sessionId, networkFlag);
                downloadTasks.add(downloadTask);
            }
            break;
        }
        
        // The cursor is closed before the connection it came from.
        cursor.close();
        closeDatabase();
        return downloadTasks;
    }

    @Override
    public synchronized DownloadTask getFinishedDownloadTaskByPackNameAndApkVersion(String packName, String apkVersion) {
        getReadableDatabase();
        // Matches on package name, APK version and status 6, which the file's own comments call
        // finished. The values are bound as string arguments.
        Cursor cursor = mSQLiteDatabase.rawQuery(
                "select * from DownloadTask where APPPACKNAME=? AND APKVERSION=? AND DOWNLOADSTATUS=?"
                , new String[]{packName, apkVersion, String.valueOf(6)});

        DownloadTask downloadTask = null;
        while (cursor != null) {
            int cnt = cursor.getCount();
            if (0 >= cnt) {
                break;
            }

            // Only the first matching row is mapped. The query has no ORDER BY, so when more than
            // one row matches, SQLite's order decides which one that is.
            cursor.moveToFirst();

            long taskId = cursor.getLong(0);
            long appId = cursor.getLong(1);
            String appName = cursor.getString(2);
            long appSize = cursor.getLong(3);
            String appVersion = cursor.getString(4);
            // Named apart from the parameter; it holds the stored value, which equals apkVersion
            // because the query matched on it.
            String apkVersionInDB = cursor.getString(5);
            String appPackName = cursor.getString(6);
            String appIconUrl = cursor.getString(7);
            String iconCachePath = cursor.getString(8);
            String appDownloadUrl = cursor.getString(9);
            String developer = cursor.getString(10);
            String savePath = cursor.getString(11);
            String fileName = cursor.getString(12);
            int downloadStatus = cursor.getInt(13);
            int installStatus = cursor.getInt(14);
            int threadSize = cursor.getInt(15);
            String loginName = cursor.getString(16);
            Long subscriberId = cursor.getLong(17);
            long downloadSize = cursor.getLong(18);
            long createDate = cursor.getLong(19);
            Long endDate = cursor.getLong(20);
            int downloadType = cursor.getInt(21);
            int storeType = cursor.getInt(22);
            Integer errorCode = cursor.getInt(23);
            String genreInfo = cursor.getString(24);
            String sessionId = cursor.getString(25);
            int networkFlag = cursor.getInt(26);
            downloadTask = new DownloadTask(taskId, appId, appName, appSize,
                    appVersion, apkVersionInDB, appPackName, appIconUrl, iconCachePath, appDownloadUrl,
                    developer, savePath, fileName, downloadStatus, installStatus, threadSize,
                    loginName, subscriberId, downloadSize,
                    downloadType, storeType, createDate, endDate, errorCode, genreInfo, sessionId, networkFlag);

            // Leaves the block after one row, so downloadTask stays null only when nothing
            // matched.
            break;
        }

        cursor.close();
        closeDatabase();
        return downloadTask;
    }

    @Override
    public synchronized DownloadTask getFinishedDownloadTaskByPackNameAndAppVersion(String packName, String appVersion) {
        getReadableDatabase();
        // Same lookup as the APK-version variant, but it matches on the APPVERSION column instead.
        Cursor cursor = mSQLiteDatabase.rawQuery(
                "select * from DownloadTask where APPPACKNAME=? AND APPVERSION=? AND DOWNLOADSTATUS=?"
                , new String[]{packName, appVersion, String.valueOf(6)});

        DownloadTask downloadTask = null;
        while (cursor != null) {
            int cnt = cursor.getCount();
            if (0 >= cnt) {
                break;
            }

            cursor.moveToFirst();

            long taskId = cursor.getLong(0);
            long appId = cursor.getLong(1);
            String appName = cursor.getString(2);
            long appSize = cursor.getLong(3);
            // Stored app version, named apart from the appVersion parameter.
            String appVersionInDB = cursor.getString(4);
            String apkVersion = cursor.getString(5);
            String appPackName = cursor.getString(6);
            String appIconUrl = cursor.getString(7);
            String iconCachePath = cursor.getString(8);
            String appDownloadUrl = cursor.getString(9);
            String developer = cursor.getString(10);
            String savePath = cursor.getString(11);
            String fileName = cursor.getString(12);
            int downloadStatus = cursor.getInt(13);
            int installStatus = cursor.getInt(14);
            int threadSize = cursor.getInt(15);
            String loginName = cursor.getString(16);
            Long subscriberId = cursor.getLong(17);
            long downloadSize = cursor.getLong(18);
            long createDate = cursor.getLong(19);
            Long endDate = cursor.getLong(20);
            int downloadType = cursor.getInt(21);
            int storeType = cursor.getInt(22);
            Integer errorCode = cursor.getInt(23);
            String genreInfo = cursor.getString(24);
            String sessionId = cursor.getString(25);
            int networkFlag = cursor.getInt(26);
            downloadTask = new DownloadTask(taskId, appId, appName, appSize,
                    appVersionInDB, apkVersion, appPackName, appIconUrl, iconCachePath, appDownloadUrl,
                    developer, savePath, fileName, downloadStatus, installStatus, threadSize,
                    loginName, subscriberId, downloadSize,
                    downloadType, storeType, createDate, endDate, errorCode, genreInfo, sessionId, networkFlag);

            break;
        }

        cursor.close();
        closeDatabase();
        return downloadTask;
    }

    @Override
    public synchronized DownloadTask getInstalledFinishedDownloadTaskByPackNameAndApkVersion(String packName, String apkVersion) {
        getReadableDatabase();
        // Adds INSTALLSTATUS=1 to the finished-task lookup, so all four conditions must hold for a
        // row to match.
        Cursor cursor = mSQLiteDatabase.rawQuery(
                "select * from DownloadTask where APPPACKNAME=? AND APKVERSION=? AND DOWNLOADSTATUS=? AND INSTALLSTATUS=?"
                , new String[]{packName, apkVersion, String.valueOf(6), String.valueOf(1)});

        DownloadTask downloadTask = null;
        while (cursor != null) {
            int cnt = cursor.getCount();
            if (0 >= cnt) {
                break;
            }

            cursor.moveToFirst();

            long taskId = cursor.getLong(0);
            long appId = cursor.getLong(1);
            String appName = cursor.getString(2);
            long appSize = cursor.getLong(3);
            String appVersion = cursor.getString(4);
            String apkVersionInDB = cursor.getString(5);
            String appPackName = cursor.getString(6);
            String appIconUrl = cursor.getString(7);
            String iconCachePath = cursor.getString(8);
            String appDownloadUrl = cursor.getString(9);
            String developer = cursor.getString(10);
            String savePath = cursor.getString(11);
            String fileName = cursor.getString(12);
            int downloadStatus = cursor.getInt(13);
            int installStatus = cursor.getInt(14);
            int threadSize = cursor.getInt(15);
            String loginName = cursor.getString(16);
            Long subscriberId = cursor.getLong(17);
            long downloadSize = cursor.getLong(18);
            long createDate = cursor.getLong(19);
            Long endDate = cursor.getLong(20);
            int downloadType = cursor.getInt(21);
            int storeType = cursor.getInt(22);
            Integer errorCode = cursor.getInt(23);
            String genreInfo = cursor.getString(24);
            String sessionId = cursor.getString(25);
            int networkFlag = cursor.getInt(26);
            downloadTask = new DownloadTask(taskId, appId, appName, appSize,
                    appVersion, apkVersionInDB, appPackName, appIconUrl, iconCachePath, appDownloadUrl,
                    developer, savePath, fileName, downloadStatus, installStatus, threadSize,
                    loginName, subscriberId, downloadSize,
                    downloadType, storeType, createDate, endDate, errorCode, genreInfo, sessionId, networkFlag);

            break;
        }

        cursor.close();
        closeDatabase();

        // Logs a miss together with the search keys; the caller still receives null.
        if (downloadTask == null) {
            print("******getInstalledFinishedDownloadTaskByPackNameAndApkVersion return null downloadTask! packName:"
                    + packName + "  apkVersion:" + apkVersion);
        }
        return downloadTask;
    }

    @Override
    public synchronized List<NotifyTask> getNotifyTasks() {
        getReadableDatabase();
        // NotifyTask columns are read by position 0 to 12 in the same order as the NotifyTask
        // constructor.
        Cursor cursor = mSQLiteDatabase.rawQuery("select * from NotifyTask", null);
        List<NotifyTask> notifyTasks = new ArrayList<NotifyTask>();
        while (cursor != null) {
            int cnt = cursor.getCount();
            if (0 >= cnt) {
                break;
            }

            while (cursor.moveToNext()) {
                long taskId = cursor.getLong(0);
                long appId = cursor.getLong(1);
                String appName = cursor.getString(2);
                long appSize = cursor.getLong(3);
                String appVersion = cursor.getString(4);
                String apkVersion = cursor.getString(5);
                String appPackName = cursor.getString(6);
                String appIconUrl = cursor.getString(7);
                String developer = cursor.getString(8);
                int actionType = cursor.getInt(9);
                String loginName = cursor.getString(10);
                Long subscriberId = cursor.getLong(11);
                long createDate = cursor.getLong(12);

                NotifyTask notifyTask = new NotifyTask(taskId, appId, appName, appSize, appVersion,
                        apkVersion, appPackName, appIconUrl, developer, actionType, loginName,
                        subscriberId, createDate);
                notifyTasks.add(notifyTask);
            }
            break;
        }
        cursor.close();
        closeDatabase();
        return notifyTasks;
    }

    @Override
    public synchronized List<Part> getPartsByTaskId(long taskId) {
        getReadableDatabase();
        // Returns every thread row stored for this task; the list is empty when there are none or
        // after the task finished.
        Cursor cursor = mSQLiteDatabase.rawQuery("select * from DownloadingThread where TASKID=?",
                new String[]{String.valueOf(taskId)});
        List<Part> parts = new ArrayList<Part>();
        while (cursor != null) {
            int cnt = cursor.getCount();
            if (0 >= cnt) {
                break;
            }

            // Parts are numbered 1, 2, 3 in cursor order, which matches the i + 1 numbering used
            // when the rows were created. For example, three rows give thread numbers 1, 2 and 3.
            int threadId = 0;
            while (cursor.moveToNext()) {
                cursor.getLong(0);
                long taskIdInDb = cursor.getLong(1);
                long startPos = cursor.getLong(2);
                long length = cursor.getLong(3);
                long currentLength = cursor.getLong(4);

                // The Part constructor takes start, length, progress, task id and thread number,
                // while the table stores TASKID before STARTPOS.
                Part part = new Part(startPos, length, currentLength, taskIdInDb, threadId + 1);
                threadId++;

                parts.add(part);
            }
            break;
        }
        cursor.close();
        closeDatabase();
        return parts;
    }

    /**
     * Any method that calls this must later call closeDatabase, or this connection stays open
     * until the next call replaces it.
     */
    public void getReadableDatabase() {
        mSQLiteDatabase = mDatabaseHelper.getReadableDatabase();
    }

    /**
     * Same rule as getReadableDatabase: any method that calls this must later call closeDatabase.
     */
    public void getWritableDatabase() {
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    @Override
    public synchronized long insertDownloadTask(DownloadTask downloadTask) {
        getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("APPID", downloadTask.getAppId());
        cv.put("APPNAME", downloadTask.getAppName());
        cv.put("APPSIZE", downloadTask.getAppSize());
        cv.put("APPVERSION", downloadTask.getAppVersion());
        cv.put("APKVERSION", downloadTask.getApkVersion());
        cv.put("APPPACKNAME", downloadTask.getAppPackName());
        cv.put("APPICONURL", downloadTask.getAppIconUrl());
        cv.put("ICONCACHEPATH", downloadTask.getIconCachePath());
        cv.put("APPDOWNLOADURL", downloadTask.getAppDownloadUrl());
        cv.put("DEVELOPER", downloadTask.getDeveloper());
        cv.put("SAVEPATH", downloadTask.getSavePath());
        cv.put("FILENAME", downloadTask.getFileName());
        // The task's state object is stored as its integer value in DOWNLOADSTATUS.
        cv.put("DOWNLOADSTATUS", downloadTask.getState().getStateValue());
        cv.put("INSTALLSTATUS", downloadTask.getInstallStatus());
        cv.put("THREADSIZE", downloadTask.getThreadSize());
        cv.put("LOGINNAME", downloadTask.getLoginName());
        cv.put("SUBSCRIBERID", downloadTask.getSubscriberId());
        cv.put("DOWNLOADSIZE", downloadTask.getDownloadSize());
        cv.put("CREATEDATE", downloadTask.getCreateDate());
        cv.put("ENDDATE", downloadTask.getEndDate());
        cv.put("DOWNLOADTYPE", downloadTask.getDownloadType());
        cv.put("STORETYPE", downloadTask.getStoreType());
        cv.put("ERRORCODE", downloadTask.getErrorCode());
        cv.put("GENREINFO", downloadTask.getGenreInfo());
        cv.put("SESSIONID", downloadTask.getSessionId());
        cv.put("NETWORKFLAG", downloadTask.getNetworkFlag());

        // insert returns the new row id, or -1 on failure, and this value is passed back
        // unchanged. Unlike insertDownloadTaskAndDownloadingThreads, it doesn't set the id on
        // downloadTask.
        long returnValue = mSQLiteDatabase.insert("DownloadTask", "TASKID", cv);
        Log.i(TAG, "***insertDownloadTask returnValue:" + returnValue);
        closeDatabase();
        return returnValue;
    }

    /**
     * Inserts the task and one DownloadingThread row per part.
     * Returns 0 on success and 1 on failure.
     */
    @Override
    public synchronized int insertDownloadTaskAndDownloadingThreads(DownloadTask downloadTask) {
        int execResult;
        getWritableDatabase();
        mSQLiteDatabase.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("APPID", downloadTask.getAppId());
            cv.put("APPNAME", downloadTask.getAppName());
            cv.put("APPSIZE", downloadTask.getAppSize());
            cv.put("APPVERSION", downloadTask.getAppVersion());
            cv.put("APKVERSION", downloadTask.getApkVersion());
            cv.put("APPPACKNAME", downloadTask.getAppPackName());
            cv.put("APPICONURL", downloadTask.getAppIconUrl());
            cv.put("ICONCACHEPATH", downloadTask.getIconCachePath());
            cv.put("APPDOWNLOADURL", downloadTask.getAppDownloadUrl());
            cv.put("DEVELOPER", downloadTask.getDeveloper());
            cv.put("SAVEPATH", downloadTask.getSavePath());
            cv.put("FILENAME", downloadTask.getFileName());
            cv.put("DOWNLOADSTATUS", downloadTask.getState().getStateValue());
            cv.put("INSTALLSTATUS", downloadTask.getInstallStatus());
            cv.put("THREADSIZE", downloadTask.getThreadSize());
            cv.put("LOGINNAME", downloadTask.getLoginName());
            cv.put("SUBSCRIBERID", downloadTask.getSubscriberId());
            cv.put("DOWNLOADSIZE", downloadTask.getDownloadSize());
            cv.put("CREATEDATE", downloadTask.getCreateDate());
            cv.put("ENDDATE", downloadTask.getEndDate());
            cv.put("DOWNLOADTYPE", downloadTask.getDownloadType());
            cv.put("STORETYPE", downloadTask.getStoreType());
            cv.put("ERRORCODE", downloadTask.getErrorCode());
            cv.put("GENREINFO", downloadTask.getGenreInfo());
            cv.put("SESSIONID", downloadTask.getSessionId());
            cv.put("NETWORKFLAG", downloadTask.getNetworkFlag());

            // The new row id becomes the task id that is written into every DownloadingThread row
            // below.
            long downloadTaskId = mSQLiteDatabase.insert("DownloadTask", "TASKID", cv);

            print("***!!!insert DownloadTask successfully! downloadTaskId:" + downloadTaskId);

            // Throwing here jumps to the catch before setTransactionSuccessful, so nothing is
            // committed and the method returns 1.
            if (downloadTaskId == -1) {
                throw new SQLException("DownloadTask insert error");
            }

            // The id is set on the object before the thread rows are written, so it stays set even
            // if a later insert fails and the transaction rolls back.
            downloadTask.setTaskId(downloadTaskId);
            long startPos;
            // each part gets an equal block; the last one takes the remainder
            long blockSize = downloadTask.getAppSize() / downloadTask.getThreadSize() + 1;

            // Worked example: appSize 10 and threadSize 3 give blockSize 10/3+1 = 4. The parts
            // start at 0, 4 and 8 with lengths 4, 4 and 10-8 = 2, which add up to 10. A threadSize
            // of 0 throws ArithmeticException in the division, and the catch turns that into
            // result 1.
            for (int i = 0; i < downloadTask.getThreadSize(); i++) {
                long length;
                // Only the final part is shortened, so every earlier part has exactly blockSize
                // bytes.
                if (i == downloadTask.getThreadSize() - 1) {
                    length = downloadTask.getAppSize() - i * blockSize;
                } else {
                    length = blockSize;
                }
                // Parts are numbered from 1 and added to the task's in-memory list as they are
                // written. After a rollback, parts added earlier stay in that list.
                Part part = new Part(i * blockSize, length, 0, downloadTaskId, i + 1);
                downloadTask.getParts().add(part);

                // Each part starts at a different offset, which lets later progress updates find a
                // row by task id and STARTPOS. Each row starts with zero bytes downloaded.
                startPos = i * blockSize;
                mSQLiteDatabase
                        .execSQL(
                                "insert into DownloadingThread(TASKID, STARTPOS, LENGTH, DOWNLOADSIZE) values(?,?,?,?)",
                                new Object[]{downloadTaskId, startPos, length, 0});
            }
            print("***!!!insert downloadTask(ID:" + downloadTaskId
                    + ",name:" + downloadTask.getAppName()
                    + ")'s downloadingThreads into db succ!");
            mSQLiteDatabase.setTransactionSuccessful();
            execResult = 0;
        } catch (Exception e) {
            e.printStackTrace();
            execResult = 1;
        } finally {
            mSQLiteDatabase.endTransaction();
        }

        // Closed after endTransaction, because the transaction must finish on this same
        // connection.
        mSQLiteDatabase.close();
        return execResult;
    }

    @Override
    public synchronized boolean insertDownloadingThread(DownloadTask downloadTask) {
        getWritableDatabase();
        mSQLiteDatabase.beginTransaction();
        try {
            for (Part part : downloadTask.getParts()) {
                mSQLiteDatabase
                        .execSQL(
                                "insert into DownloadingThread(TASKID, STARTPOS, LENGTH, DOWNLOADSIZE) values(?,?,?,?)",
                                new Object[]{downloadTask.getTaskId(), part.getBegin(),
                                        part.getLength(), part.getCurrentLength()});
            }
            mSQLiteDatabase.setTransactionSuccessful();
        } finally {
            mSQLiteDatabase.endTransaction();
        }

        mSQLiteDatabase.close();
        return true;
    }

    @Override
    public synchronized long insertNotifyTask(NotifyTask notifyTasks) {
        getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("APPID", notifyTasks.getAppId());
        cv.put("APPNAME", notifyTasks.getAppName());
        cv.put("APPSIZE", notifyTasks.getAppSize());
        cv.put("APPVERSION", notifyTasks.getAppVersion());
        cv.put("APKVERSION", notifyTasks.getApkVersion());
        cv.put("APPPACKNAME", notifyTasks.getAppPackName());
        cv.put("APPICONURL", notifyTasks.getAppIconUrl());
        cv.put("DEVELOPER", notifyTasks.getDeveloper());
        cv.put("ACTIONTYPE", notifyTasks.getActionType());
        cv.put("LOGINNAME", notifyTasks.getLoginName());
        cv.put("SUBSCRIBERID", notifyTasks.getSubscriberId());
        cv.put("CREATEDATE", notifyTasks.getCreateDate());
        long returnValue = mSQLiteDatabase.insert("NotifyTask", "TASKID", cv);
        Log.i(TAG, "***insertNotifyTask returnValue:" + returnValue);
        closeDatabase();
        return returnValue;
    }

    @Override
    public synchronized boolean updateDownloadSize(long taskId, long downloadedSize) {
        getWritableDatabase();
        boolean flag;
        ContentValues cv = new ContentValues();
        cv.put("DOWNLOADSIZE", downloadedSize);
        // True when a row with this task id was changed, and false when no such task exists.
        flag = mSQLiteDatabase.update("DownloadTask", cv, "TASKID=" + taskId, null) > 0;
        closeDatabase();
        return flag;
    }

    @Override
    public synchronized boolean updateDownloadStatus(long taskId, int downloadStatus,
                                                     Integer errorCode, Long endDate) {
        getWritableDatabase();

        boolean flag = false;
        ContentValues cv = new ContentValues();
        // The status is always written; the error code and end date are written only for the two
        // statuses checked below.
        cv.put("DOWNLOADSTATUS", downloadStatus);
        // 2: error
        if (downloadStatus == 2) {
            // Example: status 2 with errorCode 5 stores both values, while status 6 stores endDate
            // instead. Any other status, such as 0, leaves ERRORCODE and ENDDATE unchanged and
            // ignores both arguments.
            cv.put("ERRORCODE", errorCode);
        }
        // 6: finished
        if (downloadStatus == 6) {
            cv.put("ENDDATE", endDate);
        }

        // The result is false only when no DownloadTask row has this id.
        flag = mSQLiteDatabase.update("DownloadTask", cv, "TASKID=" + taskId, null) > 0;
        Log.i(TAG, "***updateDownloadStatus exec result:" + flag);
        closeDatabase();
        return flag;
    }

    @Override
    public synchronized boolean updateDownloadTaskApkVersion(long taskId, String apkVersion) {
        getWritableDatabase();
        boolean flag;
        ContentValues cv = new ContentValues();
        cv.put("APKVERSION", apkVersion);
        flag = mSQLiteDatabase.update("DownloadTask", cv, "TASKID=" + taskId, null) > 0;
        closeDatabase();
        return flag;
    }

    @Override
    public synchronized boolean updateDownloadTaskInstallStaus(long taskId, int installStatus) {
        getWritableDatabase();
        boolean flag;
        ContentValues cv = new ContentValues();
        cv.put("INSTALLSTATUS", installStatus);
        flag = mSQLiteDatabase.update("DownloadTask", cv, "TASKID=" + taskId, null) > 0;
        closeDatabase();
        return flag;
    }

    @Override
    public synchronized boolean updateDownloadTaskSavePath(long taskId, String fullPath) {
        getWritableDatabase();
        boolean flag;
        ContentValues cv = new ContentValues();
        cv.put("SAVEPATH", fullPath);
        flag = mSQLiteDatabase.update("DownloadTask", cv, "TASKID=" + taskId, null) > 0;
        closeDatabase();
        return flag;
    }

    @Override
    public synchronized void updateDownloadingThreadSize(long taskId, long startPos, long downloadedSize) {
        getWritableDatabase();
        mSQLiteDatabase
                .execSQL(
                        "update DownloadingThread set DOWNLOADSIZE=? where TASKID=? and STARTPOS=?",
                        new Object[]{downloadedSize, taskId, startPos});
        closeDatabase();
    }

    @Override
    public synchronized boolean updateDownloadingThreadSize(long threadId, long downloadedSize) {
        getWritableDatabase();
        boolean flag;
        ContentValues cv = new ContentValues();
        cv.put("DOWNLOADSIZE", downloadedSize);
        flag = mSQLiteDatabase.update("DownloadingThread", cv, "THREADID=" + threadId, null) > 0;
        closeDatabase();
        return flag;
    }

    /**
     * Same match as the execSQL variant above, but it returns whether any row was changed. It is
     * not part of the DbService interface.
     */
    public synchronized boolean updateDownloadingThreadSize2(long taskId, long startPos, long downloadedSize) {
        getWritableDatabase();
        boolean flag;
        ContentValues cv = new ContentValues();
        cv.put("DOWNLOADSIZE", downloadedSize);
        flag = mSQLiteDatabase.update("DownloadingThread", cv, "TASKID=" + taskId + " AND STARTPOS=" + startPos, null) > 0;
        closeDatabase();
        return flag;
    }

    @Override
    public synchronized void updateDownloadingToPause() {
        getWritableDatabase();
        mSQLiteDatabase.execSQL(
                "update DownloadTask set DOWNLOADSTATUS=1 where DOWNLOADSTATUS=0", new Object[]{});
        closeDatabase();
    }

    @Override
    public synchronized void updateFailTaskToPause() {
        getWritableDatabase();
        mSQLiteDatabase.execSQL(
                "update DownloadTask set DOWNLOADSTATUS=1, ERRORCODE=0 where DOWNLOADSTATUS=2", new Object[]{});
        closeDatabase();
    }


}
