// Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps add-on, with only its
// compass: while enabled it follows the orientation sensor and draws a needle in the map's corner.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MyLocationOverlay extends Overlay implements SensorEventListener {
	private final SensorManager sensorManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean compassEnabled;
	private float azimuth;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
	}

	public boolean enableCompass() {
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			compassEnabled = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
		return compassEnabled;
	}

	public void disableCompass() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		compassEnabled = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		azimuth = event.values[0];
		mapView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Only the compass is drawn here; the library's MyLocationOverlay also tracks and draws the
	 * user's location.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (compassEnabled) {
			canvas.save();
			canvas.translate(40, 40);
			canvas.rotate(-azimuth);
			canvas.drawLine(0, 25, 0, -25, paint);
			canvas.drawCircle(0, -25, 5, paint);
			canvas.restore();
		}
	}
}
