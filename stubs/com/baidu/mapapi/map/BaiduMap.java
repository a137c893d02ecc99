/*
 * Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map), which no package registry
 * serves: the overlays of one stand-in MapView. Adding or clearing overlays redraws that view.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	private final MapView mapView;
	final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void addOverlay(OverlayOptions options) {
		polylines.add((PolylineOptions) options);
		mapView.invalidate();
	}

	public void clear() {
		polylines.clear();
		mapView.invalidate();
	}
}
