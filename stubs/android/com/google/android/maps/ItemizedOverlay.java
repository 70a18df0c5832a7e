// Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps add-on: draws a marker
// at each item's point, turns a tap on a marker into onTap(index), and keeps the focused item,
// telling its OnFocusChangeListener when the focus changes (a tap beside every marker clears it).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the bottom centre of the drawable sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		if (focus != null && !items.contains(focus)) {
			focus = null;
		}
	}

	public void setFocus(Item item) {
		if (item == focus) {
			return;
		}
		focus = item;
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChanged(this, item);
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.toPixels(point);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			if (bounds.contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		setFocus(null);
		return false;
	}
}
