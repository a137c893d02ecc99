/*
 * Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map), which no package registry
 * serves. There are no map tiles: the view draws the polylines added to its BaiduMap on a plain
 * background, scaled to fit the view (longitude shrunk by cos(latitude) so that distances keep
 * their proportions), with a dot at the first and last point of each line.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Nothing runs in the background of this view, so there is nothing to resume or pause. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.polylines.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		for (PolylineOptions line : map.polylines) {
			for (LatLng p : line.points) {
				minLat = Math.min(minLat, p.latitude);
				maxLat = Math.max(maxLat, p.latitude);
				minLng = Math.min(minLng, p.longitude);
				maxLng = Math.max(maxLng, p.longitude);
			}
		}
		if (minLat > maxLat) {
			return;
		}
		double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
		double spanX = (maxLng - minLng) * cos;
		double spanY = maxLat - minLat;
		float pad = Math.min(getWidth(), getHeight()) / 8f;
		float w = getWidth() - 2 * pad;
		float h = getHeight() - 2 * pad;
		// one scale for both axes; a single point (zero span) sits in the middle
		double scale = Math.min(spanX > 0 ? w / spanX : Double.MAX_VALUE, spanY > 0 ? h / spanY : Double.MAX_VALUE);
		if (scale == Double.MAX_VALUE) {
			scale = 0;
		}
		float offX = pad + (float) (w - spanX * scale) / 2;
		float offY = pad + (float) (h - spanY * scale) / 2;
		for (PolylineOptions line : map.polylines) {
			int n = line.points.size();
			float[] xs = new float[n];
			float[] ys = new float[n];
			for (int i = 0; i < n; i++) {
				LatLng p = line.points.get(i);
				xs[i] = offX + (float) ((p.longitude - minLng) * cos * scale);
				ys[i] = offY + (float) ((maxLat - p.latitude) * scale);
			}
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			for (int i = 1; i < n; i++) {
				canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
			}
			if (n > 0) {
				float r = line.width * 1.5f + 4;
				canvas.drawCircle(xs[0], ys[0], r, paint);
				canvas.drawCircle(xs[n - 1], ys[n - 1], r, paint);
			}
		}
	}
}
