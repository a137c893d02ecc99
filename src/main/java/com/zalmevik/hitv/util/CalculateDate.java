package com.zalmevik.hitv.util;

import java.util.Date;

/**
 * 日期工具
 */
public class CalculateDate {

	/**
	 * The current time; callers store today().getTime() as a millisecond timestamp.
	 */
	public static Date today() {
		return new Date();
	}
}
