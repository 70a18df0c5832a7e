// Stand-in for the Baidu map SDK's MyLocationOverlay (com.baidu.mapapi, 1.x): while enabled it listens to Android's
// LocationManager (every enabled provider but the passive one), draws the last fix as a dot with its accuracy
// circle, and runs the runOnFirstFix tasks on the main thread once a fix has come. The stand-in has no compass.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled;
	private Location location;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Returns whether some provider is listened to. */
	public boolean enableMyLocation() {
		enabled = false;
		for (String provider : locationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
		location = null;
		mapView.invalidate();
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/** Runs the task now when a fix is known, else on the first fix. */
	public boolean runOnFirstFix(Runnable task) {
		if (location != null) {
			task.run();
			return true;
		}
		firstFixTasks.add(task);
		return false;
	}

	public GeoPoint getMyLocation() {
		return location == null ? null
				: new GeoPoint((int) Math.round(location.getLatitude() * 1e6), (int) Math.round(location.getLongitude() * 1e6));
	}

	/** The stand-in has no compass: nothing to show. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!enabled || location == null) {
			return;
		}
		this.location = location;
		List<Runnable> tasks = new ArrayList<Runnable>(firstFixTasks);
		firstFixTasks.clear();
		for (Runnable task : tasks) {
			task.run();
		}
		mapView.invalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getMyLocation();
		if (shadow || point == null) {
			return;
		}
		Point p = mapView.toPixels(point, new Point());
		// accuracy in metres to pixels: a degree of longitude is about 111 km at the equator
		float metresPerPixel = (float) (111320.0 * Math.cos(Math.toRadians(location.getLatitude()))
				* (mapView.fromPixels(1, 0).getLongitudeE6() - mapView.fromPixels(0, 0).getLongitudeE6()) / 1e6);
		if (location.hasAccuracy() && metresPerPixel > 0) {
			paint.setColor(Color.argb(0x40, 0x00, 0x94, 0xFF));
			canvas.drawCircle(p.x, p.y, location.getAccuracy() / metresPerPixel, paint);
		}
		paint.setColor(Color.rgb(0x00, 0x94, 0xFF));
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
