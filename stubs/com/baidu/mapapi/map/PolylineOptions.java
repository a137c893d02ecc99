/*
 * Stand-in for the Baidu map SDK's PolylineOptions (com.baidu.mapapi.map), which no package
 * registry serves: a line through the given points, drawn by the stand-in MapView in the given
 * colour and width (pixels).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff0000ff;
	int width = 5;

	public PolylineOptions points(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}
}
