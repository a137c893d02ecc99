/*
 * Stand-in for the Baidu map SDK's TransitRouteResult (com.baidu.mapapi.search.route), which no
 * package registry serves: the answer of RoutePlanSearch.transitSearch, with its route lines.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class TransitRouteResult extends SearchResult {

	private final List<RouteLine> routeLines;

	TransitRouteResult(List<RouteLine> routeLines) {
		this.routeLines = routeLines;
	}

	public List<RouteLine> getRouteLines() {
		return routeLines;
	}
}
