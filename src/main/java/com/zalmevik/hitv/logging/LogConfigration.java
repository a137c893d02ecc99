package com.zalmevik.hitv.logging;

/**
 * 日志配置信息
 * logLevel: the lowest level written, as the priorities of android.util.Log (2 verbose, 3 debug,
 * 4 info, 5 warn, 6 error, 7 fatal). loggerName: the Logger subclass LogFactory creates.
 * logInvokeDepth: how many frames above the logger the reported caller is (see Logger).
 */
public class LogConfigration {

	private int logLevel = 2;
	private String loggerName = "com.zalmevik.hitv.logging.android.LoggerImpl";
	private int logInvokeDepth = 1;

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public int getLogInvokeDepth() {
		return logInvokeDepth;
	}

	public void setLogInvokeDepth(int logInvokeDepth) {
		this.logInvokeDepth = logInvokeDepth;
	}
}
