/*
 * Stand-in for the Baidu map SDK's SearchResult (com.baidu.mapapi.search.core), which no package
 * registry serves: the base of the route results, with the SDK's error field. The stand-in
 * RoutePlanSearch always finds a route, so NO_ERROR is its only code.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
