// Stand-in for the Baidu map SDK's MapActivity (com.baidu.mapapi, 1.x): the Activity that hosts a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/** Binds this activity's maps to the engine; call after setContentView. The stand-in's maps need nothing from it. */
	public boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
