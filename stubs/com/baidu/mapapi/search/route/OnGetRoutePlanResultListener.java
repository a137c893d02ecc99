/*
 * Stand-in for the Baidu map SDK's OnGetRoutePlanResultListener (com.baidu.mapapi.search.route),
 * which no package registry serves: receives the answer of each kind of route search.
 */
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);
}
