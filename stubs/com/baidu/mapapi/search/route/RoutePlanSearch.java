/*
 * Stand-in for the Baidu map SDK's RoutePlanSearch (com.baidu.mapapi.search.route), which no
 * package registry serves. There is no route server: every search answers with one route line
 * going straight from the start to the end point (one step through those two points). As with the
 * SDK, the answer comes later, on the main thread, to the listener set before.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult(straightRoute(option.from, option.to));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public boolean transitSearch(TransitRoutePlanOption option) {
		final TransitRouteResult result = new TransitRouteResult(straightRoute(option.from, option.to));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetTransitRouteResult(result);
				}
			}
		});
		return true;
	}

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		final WalkingRouteResult result = new WalkingRouteResult(straightRoute(option.from, option.to));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetWalkingRouteResult(result);
				}
			}
		});
		return true;
	}

	/** Drops the listener and any answer not yet delivered. */
	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	private static List<RouteLine> straightRoute(PlanNode from, PlanNode to) {
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(from.location);
		points.add(to.location);
		List<RouteStep> steps = new ArrayList<RouteStep>();
		steps.add(new RouteStep(points));
		List<RouteLine> lines = new ArrayList<RouteLine>();
		lines.add(new RouteLine(steps));
		return lines;
	}
}
