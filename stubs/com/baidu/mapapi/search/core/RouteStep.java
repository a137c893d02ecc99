/*
 * Stand-in for the Baidu map SDK's RouteStep (com.baidu.mapapi.search.core), which no package
 * registry serves: one leg of a route line, as the points it passes through.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteStep {

	private final List<LatLng> wayPoints;

	public RouteStep(List<LatLng> wayPoints) {
		this.wayPoints = wayPoints;
	}

	public List<LatLng> getWayPoints() {
		return wayPoints;
	}
}
