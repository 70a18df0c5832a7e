/*
 * Shows the location of one site: its address, subway and bus text, and a Google map centered on
 * it with one marker. The site data arrives as a serializable extra under KEY_TRAFFIC_DATA, and
 * rows whose text is null or empty are hidden. The map carries a MyLocationOverlay, whose compass
 * runs only between onResume and onPause, and a MyItemizedOverlay holding the site's marker.
 * Tapping the marker focuses it, and the focus change moves a hidden pop view over the marker,
 * fills it with the site name and address, and shows it.
 */
package com.tc.sg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.tc.TCData;
import com.tc.TCUtil;
import com.touchchina.cityguide.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置信息
 */
public class SGAroundActivity extends MapActivity implements View.OnClickListener {

	public static final String KEY_TRAFFIC_DATA = "key_traffic_data";
	private static final String TAG = SGAroundActivity.class.getSimpleName();
	TCData.TCSGTrafficData MALL_TRAFFIC_DATA;

	private MapController mapController;

	private MapView mapView;
	private MyLocationOverlay myLocationOverlay;
	private MyItemizedOverlay myItemizedOverlay;
	private View popView;

	/**
	 * True only for a non-null, non-empty string; a string of spaces still counts as available.
	 */
	private boolean textAvailable(String text) {
		boolean available = false;
		if (text != null && text.length() > 0) {
			available = true;
		} else {
			available = false;
		}
		return available;
	}

	/**
	 * MapActivity asks this; no route is drawn on this map, so it answers false.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backButton:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sg_around);

		// The launching intent must carry extras holding this object, or this read and the field
		// reads below fail.
		MALL_TRAFFIC_DATA = (TCData.TCSGTrafficData) getIntent().getExtras()
				.getSerializable(KEY_TRAFFIC_DATA);

		((TextView) findViewById(R.id.titleText))
				.setText(getString(R.string.sg_tab_button_name_around));
		findViewById(R.id.backButton).setOnClickListener(this);

		// 基本信息
		if (!textAvailable(MALL_TRAFFIC_DATA.address)) {
			findViewById(R.id.addressLayout).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.addressText))
					.setText(MALL_TRAFFIC_DATA.address);

		}

		if (!textAvailable(MALL_TRAFFIC_DATA.subway)) {
			findViewById(R.id.subwayLayout).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.subwayText))
					.setText(MALL_TRAFFIC_DATA.subway);
		}

		if (!textAvailable(MALL_TRAFFIC_DATA.bus)) {
			findViewById(R.id.busLayout).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.busText)).setText(MALL_TRAFFIC_DATA.bus);
		}

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		// Clearing first means the map holds only the two overlays added below.
		mapView.getOverlays().clear();

		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);

		mapController = mapView.getController();

		Drawable marker = TCUtil.getDrawable(this,
				TCData.getPoiIcon("attract")); // poi点
		marker = TCUtil.boundCenterBottom(marker, 0, 0);

		myItemizedOverlay = new MyItemizedOverlay(mapView, marker);

		// The site name becomes the item title and the address its snippet, which onFocusChanged
		// later shows in the pop view.
		OverlayItem mallItem = new OverlayItem(toGeoPoint(
				MALL_TRAFFIC_DATA.lat, MALL_TRAFFIC_DATA.lon),
				MALL_TRAFFIC_DATA.siteName, MALL_TRAFFIC_DATA.address);

		myItemizedOverlay.addOverlayItem(mallItem);

		mapView.getOverlays().add(myItemizedOverlay);
		// Four levels out from the closest zoom: with a maximum of 21 this sets 17.
		setZoomLevel(mapView.getMaxZoomLevel() - 4);

		setCenterGeoPoint(MALL_TRAFFIC_DATA.lat, MALL_TRAFFIC_DATA.lon);
		refreshMap();

		// 弹出信息视图，初始隐藏
		popView = getLayoutInflater().inflate(R.layout.google_pop_view, null);
		MapView.LayoutParams layoutParams = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER);
		// The pop view is added to the map before setPopView, because onFocusChanged reads its
		// layout params as MapView.LayoutParams.
		mapView.addView(popView, layoutParams);
		popView.setVisibility(View.GONE);
		myItemizedOverlay.setPopView(popView);
	}

	@Override
	protected void onPause() {
		myLocationOverlay.disableCompass();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myLocationOverlay.enableCompass();
	}

	public void refreshMap() {
		mapView.invalidate();
	}

	public void setCenterGeoPoint(double latitude, double longitude) {
		// setCenter moves the map at once, then animateTo is given the same point.
		GeoPoint geoPoint = toGeoPoint(latitude, longitude);
		mapController.setCenter(geoPoint);
		mapController.animateTo(geoPoint);
	}

	public void setZoomLevel(int zoomLevel) {
		mapController.setZoom(zoomLevel);
	}

	protected GeoPoint toGeoPoint(double latitude, double longitude) {
		// GeoPoint stores microdegrees: latitude 31.2304 becomes 31230400, and the cast drops any
		// remaining fraction toward zero.
		return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	/**
	 * Overlay that keeps its items in a list and shows the focused item's title and snippet in the
	 * pop view.
	 */
	public static class MyItemizedOverlay extends ItemizedOverlay<OverlayItem>
			implements ItemizedOverlay.OnFocusChangeListener {

		private MapView mapView;
		private Drawable defaultMarker;
		private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
		private Paint paintCircle;// 画笔工具，用于绘制圆
		private Paint paintLine;// 画笔工具，用于绘制直线
		private float radius = 4;// 线宽
		private View popView;

		public MyItemizedOverlay(MapView mapView, Drawable defaultMarker) {
			// boundCenterBottom sets the marker bounds so its bottom center sits on each item's
			// point.
			super(boundCenterBottom(defaultMarker));

			this.mapView = mapView;
			this.defaultMarker = defaultMarker;

			paintCircle = new Paint();
			paintCircle.setAntiAlias(true);// 取消锯齿
			paintCircle.setColor(Color.RED);
			// Alpha 50 out of 255 leaves the red mostly transparent.
			paintCircle.setAlpha(50);// 调下透明度透明度

			paintLine = new Paint();
			paintLine.setAntiAlias(true);// 取消锯齿
			paintLine.setStyle(Paint.Style.STROKE);
			// Line corners are rounded with radius 2, half the stroke width of 4.
			PathEffect effects = new CornerPathEffect(radius / 2);
			paintLine.setPathEffect(effects);
			paintLine.setColor(Color.RED);
			paintLine.setAlpha(50);
			paintLine.setStrokeWidth(radius);

			// Registering itself as listener means the setFocus call in onTap reaches
			// onFocusChanged.
			this.setOnFocusChangeListener(this);
		}

		public void addOverlayItem(OverlayItem overlayItem) {
			overlayItems.add(overlayItem);
			// populate must follow each addition so the base class re-reads size and createItem.
			populate();
		}

		public void clearOverlayItem() {
			overlayItems.clear();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return overlayItems.get(index);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Always passes false for shadow, so both drawing passes draw the plain markers and no
			// shadow appears.
			super.draw(canvas, mapView, false);
		}

		@Override
		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			if (popView != null) {
				// Hidden first, so when focus is lost and newFocus is null, the view stays hidden.
				popView.setVisibility(View.GONE);
				if (newFocus != null) {
					MapView.LayoutParams geoLp = (MapView.LayoutParams) popView
							.getLayoutParams();
					geoLp.point = newFocus.getPoint();
					// The pop view is anchored at the item's point, shifted 9 pixels left and
					// raised by the marker's height so it sits above the marker.
					geoLp.x = -9;
					geoLp.y = -defaultMarker.getIntrinsicHeight();

					((TextView) popView.findViewById(R.id.textViewTitle))
							.setText(newFocus.getTitle());
					((TextView) popView.findViewById(R.id.textViewContent))
							.setText(newFocus.getSnippet());
					// Reapplying the layout params makes the map move the view to the new point.
					mapView.updateViewLayout(popView, geoLp);
					popView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected boolean onTap(int index) {
			// Focusing the tapped item fires onFocusChanged, which shows the pop view; returning
			// true marks the tap as handled.
			setFocus(overlayItems.get(index));
			return true;
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}

		public void setPopView(View popView) {
			this.popView = popView;
		}

		@Override
		public int size() {
			return overlayItems.size();
		}
	}
}
