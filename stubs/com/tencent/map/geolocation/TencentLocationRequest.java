/*
 * Stand-in for the Tencent location SDK's TencentLocationRequest (com.tencent.map.geolocation),
 * which no package registry serves: the request settings, set in a chain. The stand-in
 * TencentLocationManager uses the interval; Android's providers give no other level of detail.
 */
package com.tencent.map.geolocation;

public class TencentLocationRequest {

	/** Milliseconds between updates. */
	long interval;
	private int requestLevel;
	private boolean allowDirection;

	private TencentLocationRequest() {
	}

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int requestLevel) {
		this.requestLevel = requestLevel;
		return this;
	}

	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public TencentLocationRequest setAllowDirection(boolean allowDirection) {
		this.allowDirection = allowDirection;
		return this;
	}
}
