/*
 * Converts between GPS coordinates and pixel positions on one tiled map image, and caches the tile
 * and POI icon bitmaps drawn on it. The constructor first halves all pixel geometry when
 * TCData.USE_2X is off. It then takes two anchors (points known in both GPS and pixel terms),
 * derives linear pixels-per-degree rates from them and extrapolates the GPS position of the image
 * corners. gpsPointInMap and toMapPoint read those derived fields, which stay unset when either
 * anchor is null. Tiles and icons are held in two maps keyed by asset URI and recycled through
 * clearTiles and clearPois.
 */
package com.tc.sg;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tc.TCData;
import com.tc.TCUtil;

import java.util.HashMap;
import java.util.Map;

public class MapManager {

    public static final int POI_WITHOUT_COUNT = -2;
    public static final int ATTRACT_START = 0;
    public static final int ATTRACT_END = -1;

    private static final String TAG = MapManager.class.getSimpleName();
    private Context context;
    public SGData.MapData mapData;
    private SGData.MapData.Anchor LT_ANCHOR;
    private SGData.MapData.Anchor RB_ANCHOR;
    /**
     * Pixels per degree of longitude, with TO_MAP_LAT_RATE the same for latitude; the latitude
     * rate is negative when the top-left anchor lies north of the bottom-right one, since pixel y
     * grows downward.
     */
    private double TO_MAP_LON_RATE;
    private double TO_MAP_LAT_RATE;
    /**
     * GPS position of pixel (0,0); RB_GPS_POINT is the GPS position of pixel (width, height).
     */
    private SGData.MapData.GpsPoint LT_GPS_POINT;
    private SGData.MapData.GpsPoint RB_GPS_POINT;
    /**
     * Tiles loaded since the last clearTiles; getTile empties the cache once this exceeds
     * TILE_MAX_COUNT.
     */
    private int tileCount;

    /**
     * Arguments are tilesPath, level, row and column; getTileUri passes iy before ix.
     */
    private String TILE_NAME_FORMAT = "%s_%d_%d_%d@2x.jpg";
    private String POI_NAME_FORMAT = "file:///android_asset/poi/poi_%s@2x.png";

    private int TILE_MAX_COUNT = 4;

    public int TILE_WIDTH = 512;
    public int TILE_HEIGHT = 512;

    /**
     * Icon size, the pixel inside the icon that sits on the POI's location, touch area and
     * own-position marker offset; all are halved in the 1x branch of the constructor.
     */
    public int POI_ICON_WEIGH = 72;
    public int POI_ICON_HIGHT = 76;

    public int POI_POINT_X = 28;
    public int POI_POINT_Y = 72;

    public int POI_TOUCH_WEIGH = 52;
    public int POI_TOUCH_HIGHT = 52;

    public int MYSELF_POINT_X = 16;
    public int MYSELF_POINT_Y = 16;


    private Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
    private Map<String, Bitmap> pois = new HashMap<String, Bitmap>();

    public MapManager(Context context, SGData.MapData mapData) {
        this.context = context;
        this.mapData = mapData;

        // Scales the caller's MapData and its points in place, with integer division rounding
        // down, e.g. x 513 becomes 256; poiData and its poiPoints must be non-null here.
        if (!TCData.USE_2X) {
            this.mapData.width = this.mapData.width / 2;
            this.mapData.height = this.mapData.height / 2;
            for (SGData.PoiData.PoiPoint point : this.mapData.poiData.poiPoints) {
                point.mapPoint.x = point.mapPoint.x / 2;
                point.mapPoint.y = point.mapPoint.y / 2;
            }

            if (mapData.ltAnchor != null) {
                mapData.ltAnchor.mapPoint.x = mapData.ltAnchor.mapPoint.x / 2;
                mapData.ltAnchor.mapPoint.y = mapData.ltAnchor.mapPoint.y / 2;

            }

            if (mapData.rbAnchor != null) {
                mapData.rbAnchor.mapPoint.x = mapData.rbAnchor.mapPoint.x / 2;
                mapData.rbAnchor.mapPoint.y = mapData.rbAnchor.mapPoint.y / 2;
            }

            TILE_NAME_FORMAT = "%s_%d_%d_%d.jpg";
            POI_NAME_FORMAT = "file:///android_asset/poi/poi_%s.png";

            TILE_MAX_COUNT = 8;
            TILE_WIDTH = 256;
            TILE_HEIGHT = 256;

            POI_ICON_WEIGH = 36;
            POI_ICON_HIGHT = 38;

            POI_POINT_X = 14;
            POI_POINT_Y = 36;

            MYSELF_POINT_X = 8;
            MYSELF_POINT_Y = 8;

            POI_TOUCH_WEIGH = 26;
            POI_TOUCH_HIGHT = 26;

        }

        // Example: LT anchor at pixel (0,0), lat 40.0, lon 116.0 and RB anchor at pixel
        // (1000,800), lat 39.9, lon 116.2 give a lat rate of 800 / -0.1 = -8000 and a lon rate of
        // 1000 / 0.2 = 5000 pixels per degree. Anchors with equal latitude or longitude make the
        // matching rate infinite.
        if (mapData.ltAnchor != null && mapData.rbAnchor != null) {
            LT_ANCHOR = mapData.ltAnchor;
            RB_ANCHOR = mapData.rbAnchor;
            TO_MAP_LAT_RATE = (RB_ANCHOR.mapPoint.y - LT_ANCHOR.mapPoint.y) / (RB_ANCHOR.gpsPoint.lat - LT_ANCHOR.gpsPoint.lat);
            TO_MAP_LON_RATE = (RB_ANCHOR.mapPoint.x - LT_ANCHOR.mapPoint.x) / (RB_ANCHOR.gpsPoint.lon - LT_ANCHOR.gpsPoint.lon);

            LT_GPS_POINT = new SGData.MapData.GpsPoint();
            // Walks back from the anchor to pixel 0, e.g. an anchor at x 100 and lon 116.02 gives
            // 116.02 - 100 / 5000 = 116.0.
            LT_GPS_POINT.lon = LT_ANCHOR.gpsPoint.lon - LT_ANCHOR.mapPoint.x / TO_MAP_LON_RATE;
            LT_GPS_POINT.lat = LT_ANCHOR.gpsPoint.lat - LT_ANCHOR.mapPoint.y / TO_MAP_LAT_RATE;

            RB_GPS_POINT = new SGData.MapData.GpsPoint();
            // Walks forward from the anchor to the image edge, using the width and height as
            // scaled above.
            RB_GPS_POINT.lon = RB_ANCHOR.gpsPoint.lon + (this.mapData.width - RB_ANCHOR.mapPoint.x) / TO_MAP_LON_RATE;
            RB_GPS_POINT.lat = RB_ANCHOR.gpsPoint.lat + (this.mapData.height - RB_ANCHOR.mapPoint.y) / TO_MAP_LAT_RATE;
        }
    }

    private String getPoiUri(String poiFile) {
        return String.format(POI_NAME_FORMAT, poiFile);
    }

    private String getTileUri(int level, int ix, int iy) {
        return String.format(TILE_NAME_FORMAT, mapData.tilesPath, level, iy, ix);
    }

    /**
     * Assumes north >= south and east >= west; for a box given the other way round, every point
     * tests false.
     */
    private boolean inRect(double lat, double lon, double northLatBound, double westLonBound, double southLatBound, double eastLonBound) {
        return (lat <= northLatBound && lon >= westLonBound && lat >= southLatBound && lon <= eastLonBound);
    }

    /**
     * Callers must not draw icons obtained earlier from getPoi after this, since they are
     * recycled.
     */
    public void clearPois() {
        for (Map.Entry<String, Bitmap> entry : pois.entrySet()) {
            TCUtil.recycleBitmap(entry.getValue());
        }
        pois.clear();
    }

    public void clearTiles() {
        for (Map.Entry<String, Bitmap> entry : tiles.entrySet()) {
            TCUtil.recycleBitmap(entry.getValue());
        }
        tiles.clear();
        tileCount = 0;
    }

    /**
     * Divides by 2^level and truncates, e.g. x 1000 at level 2 gives 250.
     */
    public SGData.MapData.MapPoint getByLevel(SGData.MapData.MapPoint origin, int level) {
        SGData.MapData.MapPoint point = new SGData.MapData.MapPoint();
        point.x = (int) (origin.x / Math.pow(2, level));
        point.y = (int) (origin.y / Math.pow(2, level));
        return point;
    }

    /**
     * A name without a dot is expanded through POI_NAME_FORMAT, e.g. "museum" becomes the
     * poi_museum icon in the asset poi folder. A name containing a dot is loaded as a path
     * unchanged. Both are cached under the key actually used.
     */
    public Bitmap getPoi(String poiFile) {
        Bitmap result;
        if (!poiFile.contains(".")) {
            String uri = getPoiUri(poiFile);
            if (pois.containsKey(uri)) {
                result = pois.get(uri);
            } else {
                result = SGUtil.getBitmapByUri(context, uri);
                pois.put(uri, result);
            }
        } else {
            if (pois.containsKey(poiFile)) {
                result = pois.get(poiFile);
            } else {
                result = TCUtil.getBitmap(context, poiFile);
                pois.put(poiFile, result);
            }
        }
        return result;
    }

    /**
     * Not cached: the caller owns the returned bitmap. Index 0 takes the start icon before the
     * last-index test, so a one-point route shows only the start icon. Intermediate points get a
     * numbered icon built from the normal or visited base icon.
     */
    public Bitmap getRoutePoi(SGData.PoiData guideData, SGData.PoiData.PoiPoint point) {
        int lastIndex = guideData.poiPoints.size() - 1;
        Bitmap result;
        if (point.index == 0) {
            String uri = "file:///android_asset/poi/poi_" + "start";
            if (point.hasVisited) {
                uri += "_visited_background";
            }
            if (TCData.USE_2X) {
                uri += "@2x.png";
            } else {
                uri += ".png";
            }
            result = TCUtil.getBitmap(context, uri);
        } else if (point.index == lastIndex) {
            String uri = "file:///android_asset/poi/poi_" + "end";
            if (point.hasVisited) {
                uri += "_visited_background";
            }
            if (TCData.USE_2X) {
                uri += "@2x.png";
            } else {
                uri += ".png";
            }
            result = TCUtil.getBitmap(context, uri);
        } else {
            String uri = "file:///android_asset/poi/poi_";
            if (point.hasVisited) {
                uri += "visited_background";
            } else {
                uri += "normal";
            }
            if (TCData.USE_2X) {
                uri += "@2x.png";
            } else {
                uri += ".png";
            }
            Bitmap baseIcon = TCUtil.getBitmap(context, uri);
            result = SGUtil.getNumberIcon(baseIcon, point.index);
            // The base icon is recycled here, so this relies on getNumberIcon returning a separate
            // bitmap.
            TCUtil.recycleBitmap(baseIcon);
        }
        return result;
    }

    public Bitmap getTile(int level, int ix, int iy) {
        Bitmap result = null;

        // Checked before loading, so the cache grows to TILE_MAX_COUNT + 1 tiles before being
        // emptied. With a max of 4, the fifth load sets the count to 5 and the next call clears
        // everything, recycling bitmaps that callers may still hold.
        if (tileCount > TILE_MAX_COUNT) {
            clearTiles();
        }

        String uri = getTileUri(level, ix, iy);
        Log.i(TAG, "tile uri = " + uri);
        if (tiles.containsKey(uri)) {
            result = tiles.get(uri);
        }
        // Also reached when the cached value is null, which retries the load and counts it again.
        if (result == null) {
            result = SGUtil.getBitmapByUri(context, uri);
            tiles.put(uri, result);
            tileCount++;
        }
        return result;
    }

    /**
     * Needs the anchor-derived corners, so both anchors must have been present when the manager
     * was built.
     */
    public boolean gpsPointInMap(SGData.MapData.GpsPoint gpsPoint) {
        return inRect(gpsPoint.lat, gpsPoint.lon,
                LT_GPS_POINT.lat,
                LT_GPS_POINT.lon,
                RB_GPS_POINT.lat,
                RB_GPS_POINT.lon);
    }

    /**
     * Example with the anchors above: lon 116.1 gives 5000 * 0.1 = 500 and lat 39.95 gives -8000 *
     * -0.05 = 400. Results are truncated to int, and points off the map come out negative or
     * beyond the image size.
     */
    public SGData.MapData.MapPoint toMapPoint(SGData.MapData.GpsPoint gpsPoint) {
        SGData.MapData.MapPoint mapPoint = new SGData.MapData.MapPoint();
        mapPoint.x = (int) (TO_MAP_LON_RATE * (gpsPoint.lon - LT_GPS_POINT.lon));
        mapPoint.y = (int) (TO_MAP_LAT_RATE * (gpsPoint.lat - LT_GPS_POINT.lat));
        return mapPoint;
    }

}
