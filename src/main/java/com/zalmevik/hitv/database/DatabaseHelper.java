/*
 * Creates and upgrades the SQLite schema for the download store. It defines a DownloadTask table
 * for each download and its install state, a DownloadingThread table for the byte ranges of each
 * task, and a NotifyTask table. SQLiteOpenHelper calls onCreate for a new database and onUpgrade
 * when the stored version is below the one passed to super.
 */
package com.zalmevik.hitv.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalmevik.hitv.logging.HiLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	
   public DatabaseHelper(Context context) {
        
       // At version 2, a fresh database gets NETWORKFLAG from onCreate, while a version-1 database
       // gets it from onUpgrade. Raising this number needs a matching step in onUpgrade.
       super(context, "appstoredownload.db", null, 2);
   }

    
    /**
     * ON CONFLICT Rollback on TASKID makes a duplicate task id abort the current transaction
     * rather than overwrite the existing row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	/** 创建下载任务的信息表 */
    	String sql = "Create TABLE DownloadTask(" +
    			"[TASKID] integer NOT NULL," + //下载任务的id
    			"[APPID] integer NOT NULL," + //应用的id
    			"[APPNAME] varchar(100) NOT NULL," + //应用的名称
    			"[APPSIZE] integer NOT NULL," + //应用的大小
    			"[APPVERSION] varchar(50) NOT NULL," +//应用的版本
    			"[APKVERSION] varchar(50)," +//APK的版本
    			"[APPPACKNAME] varchar(128) NOT NULL," + //应用的包名
    			"[APPICONURL] varchar(128) NOT NULL," +//应用的图片连接
    			"[ICONCACHEPATH] varchar(128)," +//应用的图片缓存路径或本地路径
    			"[APPDOWNLOADURL] varchar(128) NOT NULL," +//应用下载路径
    			"[DEVELOPER] varchar(100)," +//应用作者
    			"[SAVEPATH] varchar(128) NOT NULL," +//应用下载保存路径
    			"[FILENAME] varchar(100) NOT NULL," +//下载应用文件的名字
    			"[DOWNLOADSTATUS] integer NOT NULL," +//任务下载的最新状态
    			"[INSTALLSTATUS] integer NOT NULL DEFAULT 0," +//应用安装的状态
    			"[THREADSIZE] integer NOT NULL DEFAULT 1," +//任务下载进程数量
    			"[LOGINNAME] varchar(64)," +//用户的登录名
    			"[SUBSCRIBERID] integer," +//用户账号ID
    			"[DOWNLOADSIZE] integer NOT NULL DEFAULT 0," +//任务下载的最新大小
    			"[CREATEDATE] integer NOT NULL," +//任务下载的建立时间
    			"[ENDDATE] integer," +//任务下载的结束时间
    			"[DOWNLOADTYPE] integer NOT NULL," +//应用下载类型
    			"[STORETYPE] integer NOT NULL," +//任务下载缓存路径的类型
    			"[ERRORCODE] integer," +//任务状态的异常码
    			"[GENREINFO] TEXT," +//应用的类型详细信息
    			"[SESSIONID] varchar(64)," +//应用信息的校验的SESSIONID
    			"[NETWORKFLAG] INTEGER," + //任务网络标示
    			"Primary Key(TASKID) ON CONFLICT Rollback" +
    			")";
    	
		db.execSQL(sql);
		
		// Allows at most one task for each APPID and APPVERSION pair, so inserting a second task
		// for the same app version fails.
		sql = "CREATE Unique INDEX [downloadTaskUnique] On [DownloadTask]([APPID] ,[APPVERSION] ); ";
    	db.execSQL(sql);
    	
    	/** 创建下载任务的线程表 */
		sql = "Create TABLE DownloadingThread(" +
				"[THREADID] integer PRIMARY KEY AUTOINCREMENT NOT NULL," +//下载线程的主键
				"[TASKID] integer NOT NULL," +//线程属于哪个下载任务的任务id
				"[STARTPOS] integer NOT NULL," +//线程下载的开始位置
				"[LENGTH] integer NOT NULL," +//线程下载的长度
				"[DOWNLOADSIZE] integer NOT NULL" +//线程下载的大小
				")";
		// DownloadingThread rows refer to a task only by TASKID, and no foreign key is declared,
		// so the database does not remove them together with their task.
		db.execSQL(sql);
		
		sql = "Create TABLE NotifyTask(" +
    			"[TASKID] integer NOT NULL," + //Notify任务的id
    			"[APPID] integer NOT NULL," + //Notify应用的id
    			"[APPNAME] varchar(100) NOT NULL," + //Notify应用的名称
    			"[APPSIZE] integer NOT NULL," + //Notify应用的大小
    			"[APPVERSION] varchar(50) NOT NULL," +//Notify应用的版本
    			"[APKVERSION] varchar(50)," +//Notify应用APK的版本
    			"[APPPACKNAME] varchar(128) NOT NULL," + //Notify应用的包名
    			"[APPICONURL] varchar(128) NOT NULL," +//Notify应用的图片连接
    			"[DEVELOPER] varchar(100)," +//Notify应用作者
    			"[ACTIONTYPE] integer NOT NULL," +//Notify任务的接受类型
    			"[LOGINNAME] varchar(64)," +//Notify用户的登录名
    			"[SUBSCRIBERID] integer," +//Notify用户账号ID
    			"[CREATEDATE] integer NOT NULL," +//Notify任务的接受时间
    			"Primary Key(TASKID) ON CONFLICT Rollback" +
    			")";
		db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    	// The check oldVersion <= 1 covers the upgrade from version 1 to 2; a database already at
    	// version 2 is left unchanged.
    	if (oldVersion <= 1) {
    		String tableStr = "DownloadTask";
			db.beginTransaction();
    		String sql = "ALTER TABLE " + tableStr + " ADD COLUMN [NETWORKFLAG] INTEGER";
			db.execSQL(sql);
    		HiLog.d("DatabaseHelper", "ALTER TABLE IF EXISTS oldVersion:" + oldVersion+" newVersion:" + newVersion);
			// Success is marked before endTransaction so that the ALTER is committed, because
			// without it endTransaction rolls the change back.
			db.setTransactionSuccessful();
			db.endTransaction();
    	}
    }
}
