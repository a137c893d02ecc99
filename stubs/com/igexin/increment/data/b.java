/*
 * Stand-in for part of the igexin (Getui) push SDK: the data pushed with an app download
 * (IncrementService.notificationInfoMap holds it by download id). k() is the address to report the
 * finished download to; null or "" when there is none.
 */
package com.igexin.increment.data;

public class b {

	private final String k;

	public b(String notifyUrl) {
		this.k = notifyUrl;
	}

	public String k() {
		return k;
	}
}
