/*
 * Base for the map screens. onCreate loads the shared city data and starts the Baidu map manager
 * before subclasses build their maps. The toBaiduGeoPont overloads turn degrees, microdegrees or
 * an item's position into the map's integer microdegree points.
 */
package com.tc.cg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.tc.cg.CGData.CGSGData.SGItem;

public class CGBaseBaiduActivity extends MapActivity {

	public CGData CG_DATA;
	protected BMapManager bMapManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CG_DATA = CGData.getCGData(this);
		bMapManager = new BMapManager(getApplication());
		bMapManager.init(null, null);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// These maps draw no routes.
		return false;
	}

	public void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	public void startActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/** The map's point for app coordinates in degrees (the datum of the items and of GPS fixes). */
	public GeoPoint toBaiduGeoPont(CGData cgData, double lat, double lon) {
		// Rounds rather than truncates, so 31.23456789 degrees becomes 31234568 microdegrees.
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** The same conversion for coordinates in microdegrees. */
	public GeoPoint toBaiduGeoPont(CGData cgData, int latE6, int lonE6) {
		// Divides back to degrees so that every overload goes through the same rounding step.
		return toBaiduGeoPont(cgData, latE6 / 1E6, lonE6 / 1E6);
	}

	public GeoPoint toBaiduGeoPont(CGData cgData, SGItem sgItem) {
		return toBaiduGeoPont(cgData, sgItem.lat, sgItem.lon);
	}

}
