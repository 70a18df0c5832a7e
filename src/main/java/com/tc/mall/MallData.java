package com.tc.mall;

import java.util.ArrayList;

import com.tc.TCData;

/**
 * The mall guide's data that the site guide shows: its folder, its traffic data, its floors and
 * the POIs placed on them.
 */
public class MallData {

	/** Folder of the mall guide, ends with "/"; floor tiles are in MALL_PATH + "tiles/". */
	public static String MALL_PATH = "file:///android_asset/mall/";

	public static TCData.TCSGTrafficData MALL_TRAFFIC_DATA = new TCData.TCSGTrafficData();

	public static class MallPOIData {

		public static class POI {
			public int floorIndex;
			public String name;
			public int x;
			public int y;
			/** A type name (asset icon poi_<name>.png) or a file path. */
			public String mapIcon;
		}
	}

	public static class MallFloorData {

		public static ArrayList<Floor> FLOORS = new ArrayList<Floor>();

		public static Floor getFloor(int floorIndex) {
			return FLOORS.get(floorIndex);
		}

		public static class Floor {
			public int width;
			public int height;
			public String name;
		}
	}
}
