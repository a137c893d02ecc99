/*
 * Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location), which no package
 * registry serves: the callback through which the stand-in LocationClient reports each location.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
