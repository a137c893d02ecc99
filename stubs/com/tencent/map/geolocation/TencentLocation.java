/*
 * Stand-in for the Tencent location SDK's TencentLocation (com.tencent.map.geolocation), which no
 * package registry serves: one fix reported by the stand-in TencentLocationManager.
 */
package com.tencent.map.geolocation;

public interface TencentLocation {

	double getLatitude();

	double getLongitude();
}
