// Stand-in for the Baidu map SDK's RouteOverlay (com.baidu.mapapi, 1.x): shows a walking or driving MKRoute as a
// line along its path with one marker per step; the step's text is the marker's title.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends ItemizedOverlay<OverlayItem> {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final List<GeoPoint> path = new ArrayList<GeoPoint>();

	public RouteOverlay(Activity activity, MapView mapView) {
		super(TransitOverlay.stepMarker(Color.rgb(0x2E, 0x7D, 0x32)));
	}

	public void setData(MKRoute route) {
		items.clear();
		path.clear();
		if (route != null) {
			for (MKStep step : route.steps) {
				items.add(new OverlayItem(step.getPoint(), step.getContent(), null));
			}
			path.addAll(route.path);
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			TransitOverlay.drawPath(canvas, mapView, path, Color.rgb(0x2E, 0x7D, 0x32));
		}
		super.draw(canvas, mapView, shadow);
	}
}
