// Stand-in for the Baidu map SDK's OverlayItem (com.baidu.mapapi, 1.x): one marker of an ItemizedOverlay.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	/** The item's own marker, drawn with its bounds placed at the point; null uses the overlay's. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	Drawable getMarker() {
		return marker;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
