/*
 * Holds one notification record about an app's download, install or uninstall event, and describes
 * the SQLite table that stores such records. The fields follow the table's columns, and the
 * column-name constants give the keys a database layer can use to map rows to instances through
 * the getters and setters. actionType carries one of the eight integer action codes declared at
 * the top. RemoteService builds instances with the no-argument constructor and setters before
 * handing them to the database service.
 */
package com.zalmevik.hitv.remoteservice.bean;

public class NotifyTask {
	// Define the Download Action Type for the Notify module
	public static final int DOWNLOADSTART = 0;
	/**
	 * The codes run from 0 (DOWNLOADSTART) to 7 (UNINSTALLFINISH) and are stored as plain integers
	 * in the ACTIONTYPE column, so renumbering them changes the meaning of rows already saved.
	 */
	public static final int DOWNLOADCANCEL = 1;
	public static final int DOWNLOADPAUSE = 2;
	public static final int DOWNLOADRESUME = 3;
	public static final int DOWNLOADFINISH = 4;
	public static final int INSTALLSTART = 5;
	public static final int INSTALLFINISH = 6;
	public static final int UNINSTALLFINISH = 7;

	/**
	 * Must match the table name written inside TABLE_NOTIFYTASK_CREATSTR, which spells it out
	 * rather than using this constant.
	 */
	public static final String TABLE_NAME = "NotifyTask";

	/**
	 * Each key equals the bracketed column name in the CREATE TABLE string below.
	 */
	public static final String TASKID = "TASKID";
	public static final String APPID = "APPID";
	public static final String APPNAME = "APPNAME";
	public static final String APPSIZE = "APPSIZE";
	public static final String APPVERSION = "APPVERSION";
	public static final String APKVERSION = "APKVERSION";
	public static final String APPPACKNAME = "APPPACKNAME";
	public static final String APPICONURL = "APPICONURL";
	public static final String DEVELOPER = "DEVELOPER";
	public static final String ACTIONTYPE = "ACTIONTYPE";
	public static final String LOGINNAME = "LOGINNAME";
	public static final String SUBSCRIBERID = "SUBSCRIBERID";
	public static final String CREATEDATE = "CREATEDATE";
	public static final String VERSIONCODE = "VERSIONCODE";

	/**
	 * TASKID is the primary key, and ON CONFLICT ROLLBACK makes an insert with an existing TASKID
	 * roll back the whole enclosing transaction rather than only fail the statement. APKVERSION,
	 * DEVELOPER, LOGINNAME and SUBSCRIBERID are the only nullable columns; SQLite does not enforce
	 * the varchar lengths.
	 */
	public static final String TABLE_NOTIFYTASK_CREATSTR = "Create TABLE NotifyTask(" + "[TASKID] integer NOT NULL,"
	        + "[APPID] integer NOT NULL," + "[APPNAME] varchar(100) NOT NULL,"
	        + "[APPSIZE] integer NOT NULL," + "[APPVERSION] varchar(50) NOT NULL,"
	        + "[APKVERSION] varchar(50)," + "[APPPACKNAME] varchar(128) NOT NULL,"
	        + "[APPICONURL] varchar(128) NOT NULL," + "[DEVELOPER] varchar(100),"
	        + "[ACTIONTYPE] integer NOT NULL," + "[LOGINNAME] varchar(64),"
	        + "[SUBSCRIBERID] integer," + "[CREATEDATE] integer NOT NULL,"
	        + "Primary Key(TASKID) ON CONFLICT Rollback" + ")";

	/**
	 * Primary key value; stays 0 when built with the no-argument constructor and never set.
	 */
	private long taskId;
	private long appId;
	private String appName;
	private long appSize;
	private String appVersion;
	private String apkVersion;
	private String appPackName;
	private String appIconUrl;
	private String developer;
	private int actionType;
	private String loginName;
	/**
	 * Boxed so that null can stand for the nullable SUBSCRIBERID column.
	 */
	private Long subscriberId;
	/**
	 * Filled by RemoteService with CalculateDate.today().getTime() at the moment the record is
	 * built.
	 */
	private long createDate;

	/**
	 * Leaves numeric fields at 0 and strings and subscriberId at null until the setters fill them.
	 */
	public NotifyTask() {
		super();
	}

	/**
	 * Parameters come in the same order as the table's columns.
	 */
	public NotifyTask(long taskId, long appId, String appName, long appSize,
			String appVersion, String apkVersion, String appPackName,
			String appIconUrl, String developer, int actionType,
			String loginName, Long subscriberId, long createDate) {
		super();
		this.taskId = taskId;
		this.appId = appId;
		this.appName = appName;
		this.appSize = appSize;
		this.appVersion = appVersion;
		this.apkVersion = apkVersion;
		this.appPackName = appPackName;
		this.appIconUrl = appIconUrl;
		this.developer = developer;
		this.actionType = actionType;
		this.loginName = loginName;
		this.subscriberId = subscriberId;
		this.createDate = createDate;
	}

	public int getActionType() {
		return actionType;
	}

	public String getApkVersion() {
		return apkVersion;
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

	public String getLoginName() {
		return loginName;
	}

	/**
	 * May return null, matching the nullable column.
	 */
	public Long getSubscriberId() {
		return subscriberId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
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

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setSubscriberId(Long subscriberId) {
		this.subscriberId = subscriberId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
}
