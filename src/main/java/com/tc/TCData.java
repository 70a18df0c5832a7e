package com.tc;

import java.io.Serializable;
import java.util.ArrayList;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Figures shared by the guides: the screen, the folder of the site guides, and the data passed
 * between their screens.
 */
public class TCData {

	/** Folder of the site guides, ends with "/": a guide lives in SG_ROOT + sg_id + "/". */
	public static String SG_ROOT = "file:///android_asset/sg/";

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	/** High-resolution art (@2x names, 512 px tiles) on screens as wide as 640 px or more. */
	public static boolean USE_2X;
	/** Whether the Google Maps classes (com.google.android.maps) can be loaded. */
	public static boolean GOOGLE_MAP_USEABLE;

	// Taken from the device itself, so a guide opened straight from another app has them too.
	static {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		SCREEN_WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
		SCREEN_HEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
		USE_2X = SCREEN_WIDTH >= 640;
		try {
			Class.forName("com.google.android.maps.MapActivity");
			GOOGLE_MAP_USEABLE = true;
		} catch (Throwable e) {
			GOOGLE_MAP_USEABLE = false;
		}
	}

	/** The asset URL of the map icon of a POI type, e.g. "attract". */
	public static String getPoiIcon(String type) {
		return "file:///android_asset/poi/poi_" + type + (USE_2X ? "@2x" : "") + ".png";
	}

	/** A named list of photo paths (asset URLs or files). */
	public static class TCAlbumData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public ArrayList<String> album;
	}

	/** How to reach a site: address, subway, bus, position and a taxi. */
	public static class TCSGTrafficData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String siteName;
		public String address;
		public String subway;
		public String bus;
		public double lat;
		public double lon;
		public Taxi taxi = new Taxi();

		public static class Taxi implements Serializable {
			private static final long serialVersionUID = 1L;
			public String url;
			public String destination;
			public String telephone;
		}
	}
}
