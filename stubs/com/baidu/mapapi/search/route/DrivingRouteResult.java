/*
 * Stand-in for the Baidu map SDK's DrivingRouteResult (com.baidu.mapapi.search.route), which no
 * package registry serves: the answer of RoutePlanSearch.drivingSearch, with its route lines.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class DrivingRouteResult extends SearchResult {

	private final List<RouteLine> routeLines;

	DrivingRouteResult(List<RouteLine> routeLines) {
		this.routeLines = routeLines;
	}

	public List<RouteLine> getRouteLines() {
		return routeLines;
	}
}
