/*
 * Stand-in for the Baidu map SDK's RouteLine (com.baidu.mapapi.search.core), which no package
 * registry serves: one route of a result, as its steps, with its length in metres measured
 * along the steps' points on the earth's surface (haversine, mean radius 6371 km).
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteLine {

	private final List<RouteStep> steps;

	public RouteLine(List<RouteStep> steps) {
		this.steps = steps;
	}

	public List<RouteStep> getAllStep() {
		return steps;
	}

	public int getDistance() {
		double metres = 0;
		for (RouteStep step : steps) {
			List<LatLng> points = step.getWayPoints();
			for (int i = 1; i < points.size(); i++) {
				metres += distance(points.get(i - 1), points.get(i));
			}
		}
		return (int) Math.round(metres);
	}

	private static double distance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
