// Stand-in for com.google.android.maps.MapActivity of the Google Maps add-on: the activity that
// hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
