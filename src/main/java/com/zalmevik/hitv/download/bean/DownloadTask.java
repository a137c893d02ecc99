/*
 * Holds one DownloadTask table row as a mutable bean, plus the table's column names, create and
 * unique-index statements, and status and error codes. Each non-empty constructor builds saveFile
 * from savePath and fileName and starts an empty Part list. Those without a taskId start in
 * DownloadContext.READY, while those with one map a stored int through
 * DownloadContext.getTaskStateByStateValue. Downloaded size and progress come from the Part list,
 * not the stored downloadSize field. setState runs the old state's destory and the new state's
 * init on a change, and two static helpers read and log HTTP response headers.
 */
package com.zalmevik.hitv.download.bean;

import com.zalmevik.hitv.download.bean.state.TaskState;
import com.zalmevik.hitv.logging.HiLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**************************************************************************
 * 下载任务表 DownloadTask 对应的实体，以及表名、列名、建表与索引语句和状态码常量
 **********************************************************************/
public class DownloadTask {
	
	/**
	 * Log tag used by print, so every header line written by printResponseHeader is logged under
	 * it.
	 */
	private static final String TAG = "DownloadDebug";

	// --------------------------------------表名与列名----------------------------------------
	public static final String TABLE_NAME = "DownloadTask";

	/**
	 * Each column-name constant below matches a bracketed column in TABLE_DOWNLOADTASK_CREATSTR,
	 * so renaming one without changing the create statement makes the two disagree.
	 */
	public static final String TASKID = "TASKID";

	public static final String APPID = "APPID";

	public static final String APPNAME = "APPNAME";

	public static final String APPSIZE = "APPSIZE";

	public static final String APPVERSION = "APPVERSION";

	public static final String APKVERSION = "APKVERSION";

	public static final String APPPACKNAME = "APPPACKNAME";

	public static final String APPICONURL = "APPICONURL";

	public static final String ICONCACHEPATH = "ICONCACHEPATH";

	public static final String APPDOWNLOADURL = "APPDOWNLOADURL";

	public static final String DEVELOPER = "DEVELOPER";

	public static final String SAVEPATH = "SAVEPATH";

	public static final String FILENAME = "FILENAME";

	public static final String DOWNLOADSTATUS = "DOWNLOADSTATUS";

	public static final String INSTALLSTATUS = "INSTALLSTATUS";

	public static final String THREADSIZE = "THREADSIZE";

	public static final String LOGINNAME = "LOGINNAME";

	public static final String SUBSCRIBERID = "SUBSCRIBERID";

	public static final String DOWNLOADSIZE = "DOWNLOADSIZE";

	public static final String CREATEDATE = "CREATEDATE";

	public static final String ENDDATE = "ENDDATE";

	public static final String DOWNLOADTYPE = "DOWNLOADTYPE";

	public static final String STORETYPE = "STORETYPE";

	public static final String ERRORCODE = "ERRORCODE";

	public static final String GENREINFO = "GENREINFO";

	public static final String SESSIONID = "SESSIONID";

	public static final String NETWORKFLAG = "NETWORKFLAG";

	// 建表语句
	public static final String TABLE_DOWNLOADTASK_CREATSTR = "Create TABLE DownloadTask([TASKID] integer NOT NULL,[APPID] integer NOT NULL,[APPNAME] varchar(100) NOT NULL,[APPSIZE] integer NOT NULL,[APPVERSION] varchar(50) NOT NULL,[APKVERSION] varchar(50),[APPPACKNAME] varchar(128) NOT NULL,[APPICONURL] varchar(128) NOT NULL,[ICONCACHEPATH] varchar(128),[APPDOWNLOADURL] varchar(128) NOT NULL,[DEVELOPER] varchar(100),[SAVEPATH] varchar(128) NOT NULL,[FILENAME] varchar(100) NOT NULL,[DOWNLOADSTATUS] integer NOT NULL,[INSTALLSTATUS] integer NOT NULL DEFAULT 0,[THREADSIZE] integer NOT NULL DEFAULT 1,[LOGINNAME] varchar(64),[SUBSCRIBERID] integer,[DOWNLOADSIZE] integer NOT NULL DEFAULT 0,[CREATEDATE] integer NOT NULL,[ENDDATE] integer,[DOWNLOADTYPE] integer NOT NULL,[STORETYPE] integer NOT NULL,[ERRORCODE] integer,[GENREINFO] TEXT,[SESSIONID] varchar(64),[NETWORKFLAG] INTEGER,Primary Key(TASKID) ON CONFLICT Rollback)";

	// APPID 与 APPVERSION 的唯一索引
	public static final String DOWNLOADTASK_UNIQUEINDEX = "CREATE Unique INDEX [downloadTaskUnique] On [DownloadTask]([APPID] ,[APPVERSION] ); ";

	/**
	 * Matches the DEFAULT 1 given to the THREADSIZE column in the create statement.
	 */
	public static final int DOWNLOADTHREADSIZE = 1;

	// --------------------------------------下载App的请求来源----------------------------------------
	public static final int NEWDOWNLOAD = 0; // 新下载

	/**
	 * Value for the downloadType field and DOWNLOADTYPE column, alongside NEWDOWNLOAD.
	 */
	public static final int UPGRADEDOWNLOAD = 1; // 升级下载

	// --------------------------------------数据库操作常用状态----------------------------------------

	public static final int APPDOWNLOADPATHERROR = 15;
	// 存储卡不存在
	public static final int SDCARDERROR = 1;

	// 存储空间不足
	public static final int NOLEFTSPACE = 2;

	// 本地保存文件错误
	public static final int LOCALFILEERROR = 3;

	// 网络状态错误
	public static final int NETWORKSTATEERROR = 4;

	// 网络连接错误
	public static final int NETWORKCONNECTERROR = 5;

	// 条件具备
	public static final int RESOURCEFREE = 6;

	// 数据库操作错误
	public static final int DATABASEERROR = 7;

	// 包名和版本不匹配
	public static final int PACKNAMEAPPVERSIONCONFLICT = 8;

	// 其它错误
	public static final int OTHERERROR = 9;

	// 名称为空
	public static final int NULLAPPNAME = 10;

	// 包名为空
	public static final int NULLPACKNAME = 11;

	// APP大小错误
	public static final int ERRORAPPSIZE = 13;

	// APP版本为空
	public static final int NULLAPPVERSION = 12;

	// APP下载地址为空
	public static final int NULLDOWNLOADURL = 14;

	// 下载存储空间不足
	public static final int NODOWNLOADLEFTSPACE = 16;

	// 商店类型
	public static final int HISENSESTORE = 0;

	// 状态：启动等待
	public static final int STATUSPENDING = 1;

	// 状态：下载中
	public static final int STATUSDOWNLOADING = 0;

	// 状态：下载错误
	public static final int STATUSFAIL = 2;

	// 状态：通知安装
	public static final int STATUSINSTALL = 1;

	// 状态：已经卸载
	public static final int STATUSUNINSTALL = 0;

	// 错误代码
	// 执行成功
	public static final int EXECSUCC = 0;

	// 状态：通知下载出错
	public static final int STATUSNOTIFYERROR = 7;

	// 状态：准备下载
	public static final int STATUSREADY = 8;

	// 状态：下载完成
	public static final int STATUSFINISH = 6;

	// 请求的APP下载地址错误
	public static final int ERRORDOWNLOADURL = 17;

	// 文件写入错误
	public static final int FILEWRITEERROR = 18;

	// Flash没有足够空间且没有SD卡
	public static final int FLASHNOTENOUGHANDNOSDCARD = 19;

	// SD卡和FLASH都没有足够空间
	public static final int FLASHANDSDCARDNOTENOUGH = 20;

	// 已存在的应用下载路径错误
	public static final int EXISTAPPDOWNLOADPATHERROR = 21;
	
	// 下载已完成
	public static final int DOWNLOADFINISHED = -2;

	// 下载达到同时服务任务数限制
	public static final int REACHTASKLIMIT = -1;
	
	/**
	 * Writes one line at info level through HiLog under TAG.
	 */
	private static void print(String content) {
		HiLog.i(TAG, content);
	}
	
	//Read HttpUrlConnection HTTP response header:
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http){   
        // LinkedHashMap keeps headers in the order the connection reports them by index; a
        // repeated key such as a second Set-Cookie replaces the earlier value but keeps its first
        // position, and a null key is allowed once.
        Map<String, String> header = new LinkedHashMap<String, String>();   
        // There is no upper bound: the loop ends only at the first index whose value is null,
        // which getHeaderField returns past the last header.
        for (int i = 0; ; i++) {   
            String mine = http.getHeaderField(i);   
            if (mine == null) break;   
            // Key and value are read at the same index; the key may be null, as some
            // implementations report for index 0, the status line.
            header.put(http.getHeaderFieldKey(i), mine);   
        }   
        return header;   
    } 
	
	/**
	 * Logs every header from getHttpResponseHeader, one line each, in header order.
	 */
	public static void printResponseHeader(HttpURLConnection http){   
        Map<String, String> header = getHttpResponseHeader(http);   
        for(Map.Entry<String, String> entry : header.entrySet()){   
            // A null key prints the value alone; otherwise key and value are joined by a colon
            // with no space, e.g. Content-Length and 2048 give "Content-Length:2048".
            String key = entry.getKey()!=null ? entry.getKey()+ ":" : "";   
            String respon = key + entry.getValue();
            print(respon);
        }   
    } 


	// 请求唯一标示
	private long taskId;

	// 请求方App唯一标识
	private long appId;

	// 请求方App名称
	private String appName;

	// 应用大小
	private long appSize;

	// 请求方APP版本
	private String appVersion;

	// 请求方APP显示版本
	private String apkVersion;

	// 请求方App包名
	private String appPackName;

	// 请求方app图标URL
	private String appIconUrl;

	// 请求方app本地化图标缓存地址
	private String iconCachePath;

	// 请求方App服务器下载地址
	private String appDownloadUrl;

	// 请求方App开发商名称
	private String developer;

	// app保存目录
	private String savePath;

	// 保存的文件名
	private String fileName;

	// 已拆分的下载片段
	private List<Part> parts;

	// 商店类型
	private int storeType;

	// 本地保存文件
	private File saveFile;

	// 任务状态
	private TaskState state;

	// 安装APP的返回状态
	private int installStatus;

	// 下载线程的个数
	private int threadSize;

	// 下载者的登录名
	private String loginName;

	// 下载app的SubscriberId
	private Long subscriberId;

	// 已经下载的数据大小
	private long downloadSize;

	// 任务创建date
	private long createDate;

	// 任务完毕date
	private Long endDate;

	// 状态:0:新下载；1：升级重下载
	private int downloadType;

	// 下载错误代码
	private Integer errorCode;
	
	// APP类型信息
	private String genreInfo;

	// sessionId
	private String sessionId;
	
	//APP是否允许走高信道
	private int networkFlag;

	// 下载进度
	private float progress;

	// 文件的总大小
	private long size = -1;

	/**
	 * Leaves parts, saveFile and state null and size at -1; with null parts getDownloadSize
	 * returns 0, and the first setState only assigns because there is no old state to destory.
	 */
	public DownloadTask() {

	}

	/**
	 * Builds a task not yet stored: taskId stays 0, apkVersion is the empty string, installStatus
	 * is STATUSUNINSTALL and networkFlag is 0. The downloadSize argument is stored but
	 * getDownloadSize ignores it.
	 */
	@SuppressWarnings("unchecked")
	public DownloadTask(long appId, String appName, long appSize,
		String appVersion, String appPackName, String appIconUrl,
		String iconCachePath, String appDownloadUrl, String developer,
		String savePath, String fileName, int threadSize, String loginName,
		Long subscriberId, long downloadSize, int downloadType,
		int storeType, long createDate, Long endDate, Integer errorCode,
		String genreInfo, String sessionId) {
		this.appId = appId;
		this.appName = appName;
		this.appSize = appSize;
		this.appVersion = appVersion;
		this.apkVersion = "";
		this.appPackName = appPackName;
		this.appIconUrl = appIconUrl;
		this.iconCachePath = iconCachePath;
		this.appDownloadUrl = appDownloadUrl;
		this.developer = developer;
		this.savePath = savePath;
		this.fileName = fileName;
		// Joins with the platform separator, so savePath /data/app and fileName a.apk give
		// /data/app/a.apk; a null savePath or fileName becomes the text null in the path. Later
		// calls to setSavePath or setFileName do not rebuild this file.
		this.saveFile = new File(savePath + File.separator + fileName);
		// Assigned directly rather than through setState, so READY's init is not run here.
		this.state = DownloadContext.READY;
		// STATUSUNINSTALL shares the value 0 with STATUSDOWNLOADING and EXECSUCC, so a code is
		// read by which field holds it.
		this.installStatus = STATUSUNINSTALL;
		this.threadSize = threadSize;
		this.loginName = loginName;
		this.subscriberId = subscriberId;
		this.downloadSize = downloadSize;
		this.downloadType = downloadType;
		this.storeType = storeType;
		this.createDate = createDate;
		this.endDate = endDate;
		this.errorCode = errorCode;
		// The raw ArrayList cast is why the constructor suppresses unchecked warnings; the list
		// starts empty, so progress reads 0 until parts are added.
		this.parts = (List<Part>) new ArrayList();
		this.genreInfo = genreInfo;
		this.sessionId = sessionId;
	}
	
	/**
	 * Same as the constructor above, except that networkFlag is also taken from the caller instead
	 * of staying 0.
	 */
	@SuppressWarnings("unchecked")
	public DownloadTask(long appId, String appName, long appSize,
		String appVersion, String appPackName, String appIconUrl,
		String iconCachePath, String appDownloadUrl, String developer,
		String savePath, String fileName, int threadSize, String loginName,
		Long subscriberId, long downloadSize, int downloadType,
		int storeType, long createDate, Long endDate, Integer errorCode,
		String genreInfo, String sessionId, int networkFlag) {
		this.appId = appId;
		this.appName = appName;
		this.appSize = appSize;
		this.appVersion = appVersion;
		this.apkVersion = "";
		this.appPackName = appPackName;
		this.appIconUrl = appIconUrl;
		this.iconCachePath = iconCachePath;
		this.appDownloadUrl = appDownloadUrl;
		this.developer = developer;
		this.savePath = savePath;
		this.fileName = fileName;
		this.saveFile = new File(savePath + File.separator + fileName);
		this.state = DownloadContext.READY;
		this.installStatus = STATUSUNINSTALL;
		this.threadSize = threadSize;
		this.loginName = loginName;
		this.subscriberId = subscriberId;
		this.downloadSize = downloadSize;
		this.downloadType = downloadType;
		this.storeType = storeType;
		this.createDate = createDate;
		this.endDate = endDate;
		this.errorCode = errorCode;
		this.parts = (List<Part>) new ArrayList();
		this.genreInfo = genreInfo;
		this.sessionId = sessionId;
		this.networkFlag = networkFlag;
	}

	/**
	 * Rebuilds a task from stored values, keeping its taskId, apkVersion and installStatus;
	 * networkFlag stays 0.
	 */
	@SuppressWarnings("unchecked")
	public DownloadTask(long taskId, long appId, String appName, long appSize,
			String appVersion, String apkVersion, String appPackName,
			String appIconUrl, String iconCachePath, String appDownloadUrl,
			String developer, String savePath, String fileName, int state,
			int installStatus, int threadSize, String loginName,
			Long subscriberId, long downloadSize, int downloadType,
			int storeType, long createDate, Long endDate, Integer errorCode,
			 String genreInfo, String sessionId) {
		this.taskId = taskId;
		this.appId = appId;
		this.appName = appName;
		this.appSize = appSize;
		this.appVersion = appVersion;
		this.apkVersion = apkVersion;
		this.appPackName = appPackName;
		this.appIconUrl = appIconUrl;
		this.iconCachePath = iconCachePath;
		this.appDownloadUrl = appDownloadUrl;
		this.developer = developer;
		this.savePath = savePath;
		this.fileName = fileName;
		this.saveFile = new File(savePath + File.separator + fileName);
		// The stored int is turned back into a TaskState object; like the other constructors this
		// bypasses setState, so no init or destory runs.
		this.state = DownloadContext.getTaskStateByStateValue(state);
		this.installStatus = installStatus;
		this.threadSize = threadSize;
		this.loginName = loginName;
		this.subscriberId = subscriberId;
		this.downloadSize = downloadSize;
		this.downloadType = downloadType;
		this.storeType = storeType;
		this.createDate = createDate;
		this.endDate = endDate;
		this.errorCode = errorCode;
		// Parts are not restored from the row, so getDownloadSize and getProgress read 0 until
		// setParts supplies them.
		this.parts = (List<Part>) new ArrayList();
		this.genreInfo = genreInfo;
		this.sessionId = sessionId;
	}

	/**
	 * Same as the stored-row constructor above, plus networkFlag.
	 */
	@SuppressWarnings("unchecked")
	public DownloadTask(long taskId, long appId, String appName, long appSize,
		String appVersion, String apkVersion, String appPackName,
		String appIconUrl, String iconCachePath, String appDownloadUrl,
		String developer, String savePath, String fileName, int state,
		int installStatus, int threadSize, String loginName,
		Long subscriberId, long downloadSize, int downloadType,
		int storeType, long createDate, Long endDate, Integer errorCode,
		String genreInfo, String sessionId, int networkFlag) {
	this.taskId = taskId;
	this.appId = appId;
	this.appName = appName;
	this.appSize = appSize;
	this.appVersion = appVersion;
	this.apkVersion = apkVersion;
	this.appPackName = appPackName;
	this.appIconUrl = appIconUrl;
	this.iconCachePath = iconCachePath;
	this.appDownloadUrl = appDownloadUrl;
	this.developer = developer;
	this.savePath = savePath;
	this.fileName = fileName;
	this.saveFile = new File(savePath + File.separator + fileName);
	this.state = DownloadContext.getTaskStateByStateValue(state);
	this.installStatus = installStatus;
	this.threadSize = threadSize;
	this.loginName = loginName;
	this.subscriberId = subscriberId;
	this.downloadSize = downloadSize;
	this.downloadType = downloadType;
	this.storeType = storeType;
	this.createDate = createDate;
	this.endDate = endDate;
	this.errorCode = errorCode;
	// As in the other stored-row constructor, parts start empty.
	this.parts = (List<Part>) new ArrayList();
	this.genreInfo = genreInfo;
	this.sessionId = sessionId;
	this.networkFlag = networkFlag;
	}
	
	

	public String getApkVersion() {
		return apkVersion;
	}

	public String getAppDownloadUrl() {
		return appDownloadUrl;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public long getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppPackName() {
		return appPackName;
	}

	public long getAppSize() {
		return appSize;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public long getCreateDate() {
		return createDate;
	}

	public String getDeveloper() {
		return developer;
	}

	/**
	 * Sums currentLength over every part; e.g. parts at 300 and 700 bytes give 1000. A null or
	 * empty list gives 0, and the downloadSize field is never read.
	 */
	public long getDownloadSize() {
		long size = 0;
		if (null != this.parts && this.parts.size() > 0) {
			for (Part part : this.parts) {
				size += part.getCurrentLength();
			}
		}
		return size;
	}

	public int getDownloadType() {
		return downloadType;
	}

	/**
	 * Long rather than long so a task without an end time can hold null, as the ENDDATE column
	 * allows.
	 */
	public Long getEndDate() {
		return endDate;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getFileName() {
		return fileName;
	}

	public String getGenreInfo() {
		return genreInfo;
	}

	public String getIconCachePath() {
		return iconCachePath;
	}

	public int getInstallStatus() {
		return installStatus;
	}

	public String getLoginName() {
		return loginName;
	}
	
	public int getNetworkFlag() {
		return networkFlag;
	}

	/**
	 * Returns the task's own list, so adding or changing parts through it changes what
	 * getDownloadSize and getProgress report.
	 */
	public List<Part> getParts() {
		return parts;
	}

	/**
	 * Rounds downloaded bytes as a percentage of appSize: 1000 of 3000 gives 33.33, stored as 33.
	 * With appSize 0, float division gives NaN when nothing is downloaded, which Math.round turns
	 * into 0, or Infinity otherwise, which rounds to Integer.MAX_VALUE and is capped below. Any
	 * value given to setProgress is overwritten here.
	 */
	public float getProgress() {
		this.progress = Math.round(this.getDownloadSize() * 100.0f / this.getAppSize());
		
		// Caps overshoot, e.g. 3100 of 3000 bytes rounds to 103 and is reported as 100.
		this.progress = this.progress > 100 ? 100 : this.progress;
		
		return this.progress;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public String getSavePath() {
		return savePath;
	}

	public String getSessionId() {
		return sessionId;
	}

	public TaskState getState() {
		return state;
	}

	public int getStoreType() {
		return storeType;
	}

	public Long getSubscriberId() {
		return subscriberId;
	}

	public long getTaskId() {
		return taskId;
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}

	public void setAppDownloadUrl(String appDownloadUrl) {
		this.appDownloadUrl = appDownloadUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppPackName(String appPackName) {
		this.appPackName = appPackName;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	/**
	 * Only the field is set; getDownloadSize computes its result from the parts instead.
	 */
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setGenreInfo(String genreInfo) {
		this.genreInfo = genreInfo;
	}

	public void setIconCachePath(String iconCachePath) {
		this.iconCachePath = iconCachePath;
	}

	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	
	public void setNetworkFlag(int networkFlag) {
		this.networkFlag = networkFlag;
	}

	/**
	 * Replaces the list outright; passing null makes getDownloadSize return 0.
	 */
	public void setParts(List<Part> parts) {
		this.parts = parts;
	}

	/**
	 * The next getProgress call recomputes and overwrites this value.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	/**
	 * Does not change savePath or fileName, which keep their earlier values.
	 */
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	/**
	 * Does not rebuild saveFile, which keeps pointing at the earlier directory.
	 */
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Sets size, which starts at -1 and is not read anywhere in this class.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * When a previous state exists and differs by equals, destory runs on the old state and then
	 * init on the new one, both before the field is reassigned, so getState still returns the old
	 * state inside those calls. An equal state, or no previous state, is assigned without either
	 * callback.
	 */
	public void setState(TaskState state) {
		if (this.state != null) {
			if (!this.state.equals(state)) {
				this.state.destory(this);
				state.init(this);
			}
		}
		this.state = state;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	public void setSubscriberId(Long subscriberId) {
		this.subscriberId = subscriberId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

}
