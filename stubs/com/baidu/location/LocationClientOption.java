/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), which no
 * package registry serves: the options the stand-in LocationClient reads. openGps decides whether
 * the GPS provider's fix is used and isNeedAddress whether an address is looked up. Coordinates
 * are given as Android's LocationManager has them, whatever the coordinate type.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean openGps;
	boolean isNeedAddress;
	private String addrType;
	private String coorType;
	private LocationMode locationMode;
	private boolean needDeviceDirect;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}
}
