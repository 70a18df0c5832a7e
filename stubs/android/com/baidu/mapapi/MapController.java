// Stand-in for the Baidu map SDK's MapController (com.baidu.mapapi, 1.x): moves and zooms a MapView. The stand-in
// does not animate: animateTo moves at once.
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mapView.setMapCenter(point);
		}
	}

	/** Returns the level set, kept within the map's levels. */
	public int setZoom(int level) {
		return mapView.setZoomLevel(level);
	}

	public boolean zoomIn() {
		return mapView.getZoomLevel() != setZoom(mapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return mapView.getZoomLevel() != setZoom(mapView.getZoomLevel() - 1);
	}

	/** Zooms to the closest level at which the spans (microdegrees) fit in the view, around the centre. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
