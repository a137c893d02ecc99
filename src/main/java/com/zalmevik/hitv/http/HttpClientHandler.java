package com.zalmevik.hitv.http;

/**
 * HTTP请求处理设置
 */
public class HttpClientHandler {

	/**
	 * Messages of the IOExceptions that HttpRequestRetryHandlerImpl never retries, compared whole
	 * and ignoring case: failures that a new attempt cannot mend.
	 */
	public static String[] ignoreErrors = new String[] {
			"Permission denied",
			"socket failed: EACCES (Permission denied)",
			"Network is unreachable"
	};
}
