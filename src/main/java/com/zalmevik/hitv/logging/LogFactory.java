/*
 * Creates and caches one Logger for the whole process. Its class is loaded by name from a
 * LogConfigration and given that config's level and invoke depth, and later calls return that same
 * instance whatever config they pass.
 */
package com.zalmevik.hitv.logging;

/**
 * 日志工厂类
 *
 */
public class LogFactory {
	private static LogConfigration logConfig = null;
	private static volatile Logger logger = null;

    /**
     * 初始化获取logger
     */
	public static Logger getLogger() {
		if(logConfig == null) {
			logConfig = new LogConfigration();
		}
		return getLogger(logConfig);
	}

    /**
     * 获取logger
     * @param logConfig
     */
	public static Logger getLogger(LogConfigration logConfig) {
		if(logger == null) {
			synchronized(LogFactory.class) {
				if(logger == null) {
					try {
						Logger created = (Logger) Class.forName(logConfig.getLoggerName()).newInstance();
						created.setLogLevel(logConfig.getLogLevel());
						created.setInvokeDepth(logConfig.getLogInvokeDepth());
						LogFactory.logConfig = logConfig;
						logger = created;
					} catch (Exception e) {
						e.printStackTrace();
						// A failed creation leaves logger null, so the next call tries again.
						return null;
					}
				}
			}
		}
		return logger;
	}

    /**
     * 初始化设置日志配置信息
     * @param config
     */
	public static void init(LogConfigration config) {
		logConfig = config;
	}
}
