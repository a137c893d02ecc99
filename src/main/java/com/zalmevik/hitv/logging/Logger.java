package com.zalmevik.hitv.logging;

/**
 * 日志输出基类
 * Subclasses write a tag and a message somewhere (LoggerImpl: android.util.Log). This class filters
 * by level and picks the calling frame of the stack: its class gives the default tag, its method and
 * line are put before the message. The invoke depth counts the frames between the logger and the
 * code to report: 1 is the direct caller of d/e/f/i/v/w, 2 the caller of a wrapper such as HiLog.
 * The stackIndex of the overloads that take one replaces the invoke depth for that call.
 */
public abstract class Logger {

	// 日志级别, the priorities of android.util.Log (fatal is ASSERT)
	private static final int VERBOSE = 2;
	private static final int DEBUG = 3;
	private static final int INFO = 4;
	private static final int WARN = 5;
	private static final int ERROR = 6;
	private static final int FATAL = 7;

	/**
	 * Frames of the stack above the public method: caller(), then log() or printLine().
	 */
	private static final int OWN_FRAMES = 2;

	private int logLevel = VERBOSE;
	private int invokeDepth = 1;

	public Logger() {
	}

	/**
	 * Messages below this level are dropped; println always writes.
	 */
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public void setInvokeDepth(int invokeDepth) {
		this.invokeDepth = invokeDepth;
	}

	protected abstract void debug(String tag, String msg);

	protected abstract void verbose(String tag, String msg);

	protected abstract void error(String tag, String msg);

	protected abstract void fetal(String tag, String msg);

	protected abstract void info(String tag, String msg);

	protected abstract void warn(String tag, String msg);

	public void v(String msg) {
		log(VERBOSE, null, msg, invokeDepth);
	}

	public void v(String msg, int stackIndex) {
		log(VERBOSE, null, msg, stackIndex);
	}

	public void v(String tag, String msg) {
		log(VERBOSE, tag, msg, invokeDepth);
	}

	public void v(String tag, String msg, int stackIndex) {
		log(VERBOSE, tag, msg, stackIndex);
	}

	public void d(String msg) {
		log(DEBUG, null, msg, invokeDepth);
	}

	public void d(String msg, int stackIndex) {
		log(DEBUG, null, msg, stackIndex);
	}

	public void d(String tag, String msg) {
		log(DEBUG, tag, msg, invokeDepth);
	}

	public void d(String tag, String msg, int stackIndex) {
		log(DEBUG, tag, msg, stackIndex);
	}

	public void i(String msg) {
		log(INFO, null, msg, invokeDepth);
	}

	public void i(String msg, int stackIndex) {
		log(INFO, null, msg, stackIndex);
	}

	public void i(String tag, String msg) {
		log(INFO, tag, msg, invokeDepth);
	}

	public void i(String tag, String msg, int stackIndex) {
		log(INFO, tag, msg, stackIndex);
	}

	public void w(String msg) {
		log(WARN, null, msg, invokeDepth);
	}

	public void w(String msg, int stackIndex) {
		log(WARN, null, msg, stackIndex);
	}

	public void w(String tag, String msg) {
		log(WARN, tag, msg, invokeDepth);
	}

	public void w(String tag, String msg, int stackIndex) {
		log(WARN, tag, msg, stackIndex);
	}

	public void e(String msg) {
		log(ERROR, null, msg, invokeDepth);
	}

	public void e(String msg, int stackIndex) {
		log(ERROR, null, msg, stackIndex);
	}

	public void e(String tag, String msg) {
		log(ERROR, tag, msg, invokeDepth);
	}

	public void e(String tag, String msg, int stackIndex) {
		log(ERROR, tag, msg, stackIndex);
	}

	public void f(String msg) {
		log(FATAL, null, msg, invokeDepth);
	}

	public void f(String msg, int stackIndex) {
		log(FATAL, null, msg, stackIndex);
	}

	public void f(String tag, String msg) {
		log(FATAL, tag, msg, invokeDepth);
	}

	public void f(String tag, String msg, int stackIndex) {
		log(FATAL, tag, msg, stackIndex);
	}

	/**
	 * 全精度输出: whatever the level, at info, tagged with the caller's full class name.
	 */
	public void println(String msg) {
		printLine(msg, invokeDepth);
	}

	public void println(String msg, int stackIndex) {
		printLine(msg, stackIndex);
	}

	private void printLine(String msg, int depth) {
		StackTraceElement caller = caller(depth);
		write(INFO, caller.getClassName(), caller, msg);
	}

	private void log(int level, String tag, String msg, int depth) {
		if (level < logLevel) {
			return;
		}
		StackTraceElement caller = caller(depth);
		if (tag == null) {
			String className = caller.getClassName();
			tag = className.substring(className.lastIndexOf('.') + 1);
		}
		write(level, tag, caller, msg);
	}

	/**
	 * Called only from log and printLine, which are called only from the public methods, so the
	 * frame to report is OWN_FRAMES + depth down the stack.
	 */
	private static StackTraceElement caller(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int index = OWN_FRAMES + depth;
		if (index >= stack.length) {
			index = stack.length - 1;
		}
		return stack[index];
	}

	private void write(int level, String tag, StackTraceElement caller, String msg) {
		String text = "[" + caller.getMethodName() + ":" + caller.getLineNumber() + "] " + msg;
		switch (level) {
		case VERBOSE:
			verbose(tag, text);
			break;
		case DEBUG:
			debug(tag, text);
			break;
		case INFO:
			info(tag, text);
			break;
		case WARN:
			warn(tag, text);
			break;
		case ERROR:
			error(tag, text);
			break;
		default:
			fetal(tag, text);
			break;
		}
	}
}
