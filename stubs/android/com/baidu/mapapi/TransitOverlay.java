// Stand-in for the Baidu map SDK's TransitOverlay (com.baidu.mapapi, 1.x): shows an MKTransitRoutePlan as a line
// along its path, with items: 0 the start marker, then one per step (title = the step's text), last the end marker.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;
import java.util.List;

public class TransitOverlay extends ItemizedOverlay<OverlayItem> {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final List<GeoPoint> path = new ArrayList<GeoPoint>();

	public TransitOverlay(Activity activity, MapView mapView) {
		super(stepMarker(Color.rgb(0x15, 0x65, 0xC0)));
	}

	public void setData(MKTransitRoutePlan plan) {
		items.clear();
		path.clear();
		if (plan != null) {
			OverlayItem start = new OverlayItem(plan.start, "起点", null);
			start.setMarker(stepMarker(Color.rgb(0x2E, 0x7D, 0x32)));
			items.add(start);
			for (MKStep step : plan.steps) {
				items.add(new OverlayItem(step.getPoint(), step.getContent(), null));
			}
			OverlayItem end = new OverlayItem(plan.end, "终点", null);
			end.setMarker(stepMarker(Color.rgb(0xC6, 0x28, 0x28)));
			items.add(end);
			path.addAll(plan.path);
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
			drawPath(canvas, mapView, path, Color.rgb(0x15, 0x65, 0xC0));
		}
		super.draw(canvas, mapView, shadow);
	}

	/** A plain round marker centred on its point. */
	static Drawable stepMarker(int color) {
		ShapeDrawable marker = new ShapeDrawable(new OvalShape());
		marker.getPaint().setColor(color);
		marker.setIntrinsicWidth(20);
		marker.setIntrinsicHeight(20);
		marker.setBounds(-10, -10, 10, 10);
		return marker;
	}

	static void drawPath(Canvas canvas, MapView mapView, List<GeoPoint> points, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(color);
		Path line = new Path();
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			mapView.toPixels(points.get(i), p);
			if (i == 0) {
				line.moveTo(p.x, p.y);
			} else {
				line.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(line, paint);
	}
}
