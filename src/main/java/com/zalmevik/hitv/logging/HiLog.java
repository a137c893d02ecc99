package com.zalmevik.hitv.logging;

/**
 * 桌面日志类
 *
 */
public class HiLog {
	/**
	 * Created on first use by init() and then shared by every static method.
	 */
	private static volatile Logger log = null;
	private static LogConfigration config = new LogConfigration();
	private static Object lock = new Object();

    /**
     * debug消息输出
     * @param message
     */
	public static void d(String message) {
		init();
		log.d(message);
	}

    /**
     * 指定调用堆栈的debug消息输出
     * @param message
     * @param stackIndex
     */
	public static void d(String message, int stackIndex) {
		init();
		log.d(message, stackIndex);
	}

    /**
     * 指定log tag的debug消息输出
     * @param tag
     * @param message
     */
	public static void d(String tag, String message) {
		init();
		log.d(tag, message);
	}

    /**
     * 指定调用堆栈、log tag的debug消息输出
     * @param tag
     * @param message
     * @param stackIndex
     */
	public static void d(String tag, String message, int stackIndex) {
		init();
		log.d(tag, message, stackIndex);
	}

    /**
     * error消息输出
     * @param message
     */
	public static void e(String message) {
		init();
		log.e(message);
	}

    /**
     *  指定调用堆栈的error消息输出
     * @param message
     * @param stackIndex
     */
	public static void e(String message, int stackIndex) {
		init();
		log.e(message, stackIndex);
	}

    /**
     *  指定log tag的error消息输出
     * @param tag
     * @param message
     */
	public static void e(String tag, String message) {
		init();
		log.e(tag, message);
	}

    /**
     *  指定调用堆栈、log tag的error消息输出
     * @param tag
     * @param message
     * @param stackIndex
     */
	public static void e(String tag, String message, int stackIndex) {
		init();
		log.e(tag, message, stackIndex);
	}

    /**
     *  error消息输出
     * @param message
     */
	public static void f(String message) {
		init();
		log.f(message);
	}

    /**
     *  指定调用堆栈的error消息输出
     * @param message
     * @param stackIndex
     */
	public static void f(String message, int stackIndex) {
		init();
		log.f(message, stackIndex);
	}

    /**
     *  指定log tag的error消息输出
     * @param tag
     * @param message
     */
	public static void f(String tag, String message) {
		init();
		log.f(tag, message);
	}

    /**
     * 指定调用堆栈、log tag的error消息输出
     * @param tag
     * @param message
     * @param stackIndex
     */
	public static void f(String tag, String message, int stackIndex) {
		init();
		log.f(tag, message, stackIndex);
	}

    /**
     * info消息输出
     * @param message
     */
	public static void i(String message) {
		init();
		log.i(message);
	}

    /**
     * 指定调用堆栈的info消息输出
     * @param message
     * @param stackIndex
     */
	public static void i(String message, int stackIndex) {
		init();
		log.i(message, stackIndex);
	}

    /**
     * 指定log tag的info消息输出
     * @param tag
     * @param message
     */
	public static void i(String tag, String message) {
		init();
		log.i(tag, message);
	}

    /**
     * 指定调用堆栈、log tag的info消息输出
     * @param tag
     * @param message
     * @param stackIndex
     */
	public static void i(String tag, String message, int stackIndex) {
		init();
		log.i(tag, message, stackIndex);
	}

    /**
     *  初始化logger
     */
	private static void init() {
		// The logger is built once. Later calls reuse it and skip LogFactory entirely.
		if(log == null) {
			synchronized(lock) {
				if(log == null) {
					// This depth is set before the logger is built because LogFactory reads it
					// only when it first creates a logger.
					config.setLogInvokeDepth(2);
					// If LogFactory returns null, log stays null and the next call tries again.
					log = LogFactory.getLogger(config);
				}
			}
		}
	}

    /**
     * 全精度输出
     * @param message
     */
	public static void println(String message) {
		init();
		log.println(message);
	}

    /**
     * 指定调用堆栈的全精度输出
     * @param message
     * @param stackIndex
     */
	public static void println(String message, int stackIndex) {
		init();
		log.println(message, stackIndex);
	}

    /**
     * 设置默认log配置信息
     * @param newConfig
     */
	public static void setLogConfig(LogConfigration newConfig) {
		// Only the level and logger name are copied. The invoke depth keeps the value init sets.
		// Once log exists, init does not rebuild it, so these values reach the logger only if this
		// runs before the first log call.
		config.setLogLevel(newConfig.getLogLevel());
		config.setLoggerName(newConfig.getLoggerName());
		init();
	}

    /**
     * verbose消息输出
     * @param message
     */
	public static void v(String message) {
		init();
		log.v(message);
	}

    /**
     * 指定调用堆栈的verbose消息输出
     * @param message
     * @param invokeDepth
     */
	public static void v(String message, int invokeDepth) {
		init();
		log.v(message, invokeDepth);
	}

    /**
     * 指定log tag的verbose消息输出
     * @param tag
     * @param message
     */
	public static void v(String tag, String message) {
		init();
		log.v(tag, message);
	}

    /**
     * 指定调用堆栈、log tag的verbose消息输出
     * @param tag
     * @param message
     * @param stackIndex
     */
	public static void v(String tag, String message, int stackIndex) {
		init();
		log.v(tag, message, stackIndex);
	}

    /**
     * warn消息输出
     * @param message
     */
	public static void w(String message) {
		init();
		log.w(message);
	}

    /**
     * 指定调用堆栈的warn消息输出
     * @param message
     * @param invokeDepth
     */
	public static void w(String message, int invokeDepth) {
		init();
		log.w(message, invokeDepth);
	}

    /**
     * 指定log tag的warn消息输出
     * @param tag
     * @param message
     */
	public static void w(String tag, String message) {
		init();
		log.w(tag, message);
	}

    /**
     * 指定调用堆栈、log tag的warn消息输出
     * @param tag
     * @param message
     * @param stackIndex
     */
	public static void w(String tag, String message, int stackIndex) {
		init();
		log.w(tag, message, stackIndex);
	}
}
