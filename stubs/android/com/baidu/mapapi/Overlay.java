// Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi, 1.x): a layer a MapView draws over the map and offers
// taps to, last added first.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
	/** Called twice per frame: once for shadows (shadow true), then for the layer itself. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at point; true when this layer took it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
