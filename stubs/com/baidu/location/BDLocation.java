/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), which no package registry
 * serves: one location report of the stand-in LocationClient. getLocType() tells where the fix
 * came from, or why there is none; the Type* values are the SDK's own codes.
 */
package com.baidu.location;

public class BDLocation {

	/** Fix from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** No location source gave a fix. */
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	/** Fix from another (cached, passive) source. */
	public static final int TypeOffLineLocation = 66;
	/** Fix from the network provider. */
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private double latitude;
	private double longitude;
	private int locType;
	private String addrStr;

	BDLocation(int locType) {
		this.locType = locType;
	}

	BDLocation(int locType, double latitude, double longitude, String addrStr) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	/** The address of the fix, or null when none was asked for or found. */
	public String getAddrStr() {
		return addrStr;
	}
}
