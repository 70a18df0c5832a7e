// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi, 1.x): a plain map renderer with no tiles. It keeps a
// centre and a zoom level, projects GeoPoints onto the view (degrees of longitude scale with 2^zoom, latitude
// stretched by 1/cos(latitude)), draws its overlays over a plain background, places child views at the points of
// their MapView.LayoutParams, pans on a drag and gives taps to the overlays, topmost first.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		/** The map point the view is pinned to; null pins it to the view's own corner. */
		public GeoPoint point;
		/** Offsets in pixels from the point (or the corner). */
		public int x, y;
		/** Which part of the child sits on the point: TOP_LEFT or BOTTOM_CENTER. */
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 18;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 12;
	private int pendingLatSpanE6, pendingLonSpanE6;
	private ZoomControls zoomControls;
	private float downX, downY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE2));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** Shows zoom in/out buttons at the bottom right of the map. */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
					Gravity.BOTTOM | Gravity.RIGHT));
		}
	}

	/** The stand-in does not animate zooming, so its overlays are always drawn. */
	public void setDrawOverlayWhenZooming(boolean draw) {
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		mapChanged();
	}

	int setZoomLevel(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mapChanged();
		return zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			// not laid out yet: done once the size is known
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		pendingLatSpanE6 = pendingLonSpanE6 = 0;
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM && (Math.abs(lonSpanE6) / 1e6 * pixelsPerDegree(level) > getWidth()
				|| Math.abs(latSpanE6) / 1e6 * pixelsPerDegree(level) / cosLat() > getHeight())) {
			level--;
		}
		setZoomLevel(level);
	}

	private void mapChanged() {
		requestLayout();
		invalidate();
	}

	private static double pixelsPerDegree(int level) {
		return 256.0 * (1 << level) / 360.0;
	}

	private double cosLat() {
		return Math.max(0.01, Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6)));
	}

	/** The pixel of a map point in this view. */
	Point toPixels(GeoPoint point, Point out) {
		double scale = pixelsPerDegree(zoom);
		out.x = (int) Math.round(getWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * scale);
		out.y = (int) Math.round(getHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * scale / cosLat());
		return out;
	}

	/** The map point under a pixel of this view. */
	GeoPoint fromPixels(float x, float y) {
		double scale = pixelsPerDegree(zoom);
		return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) * cosLat() / scale * 1e6),
				(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale * 1e6));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingLatSpanE6 != 0 || pendingLonSpanE6 != 0) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (lp.point != null) {
				toPixels(lp.point, p);
			} else {
				// pinned to the view's corner on the side the alignment names
				p.x = (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? getWidth() : 0;
				p.y = (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? getHeight() : 0;
			}
			int left = p.x + lp.x, top = p.y + lp.y;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left -= w / 2;
				break;
			case Gravity.RIGHT:
				left -= w;
				break;
			}
			if ((lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
				top -= h;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.TOP_LEFT);
	}

	/** A drag pans the map; a tap goes to the overlays, the last added first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragging || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				dragging = true;
				GeoPoint moved = fromPixels(getWidth() / 2f - (event.getX() - downX), getHeight() / 2f - (event.getY() - downY));
				downX = event.getX();
				downY = event.getY();
				setMapCenter(moved);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint point = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
				performClick();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
