/*
 * Stand-in for the Tencent location SDK's TencentLocationListener (com.tencent.map.geolocation),
 * which no package registry serves: receives the fixes and provider status changes that the
 * stand-in TencentLocationManager forwards from Android's LocationManager.
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {

	/** error 0 means a good fix; reason describes the error. */
	void onLocationChanged(TencentLocation location, int error, String reason);

	/** A provider (e.g. "gps") was switched on (status 1) or off (status 0). */
	void onStatusUpdate(String name, int status, String desc);
}
