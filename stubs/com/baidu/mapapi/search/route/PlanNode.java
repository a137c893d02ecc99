/*
 * Stand-in for the Baidu map SDK's PlanNode (com.baidu.mapapi.search.route), which no package
 * registry serves: a start or end point of a route search, given by its coordinates.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {

	final LatLng location;

	private PlanNode(LatLng location) {
		this.location = location;
	}

	public static PlanNode withLocation(LatLng location) {
		return new PlanNode(location);
	}
}
