/*
 * Static helpers over one private SharedPreferences file per guide, named SETTINGS_NAME followed
 * by the guide id (id 12 gives "sg_settings12"). Getters read with a default and setters write
 * through an editor with commit, which writes synchronously. Stored values are the route index
 * (default 0), the zoom-button flag (default true), one boolean per POI type keyed by the type
 * string itself (default true), and a colon-joined list of commented POI ids.
 */
package com.tc.sg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SGSettings {
    public static final String SETTINGS_NAME = "sg_settings";

    public static final String KEY_COMMENTED_POI = "commented_poi";
    public static final String KEY_ROUTE_INDEX = "route_index";
    public static final String KEY_ZOOM_BOTTUN_SHOW = "zoom_button_show";


    public static int getRouteIndex(Context context, int sgId) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);
        return settings.getInt(KEY_ROUTE_INDEX, 0);
    }

    public static void putRouteIndex(Context context, int sgId, int routeIndex) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_ROUTE_INDEX, routeIndex);
        editor.commit();
    }

    public static boolean getZoomButtonShow(Context context, int sgId) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_ZOOM_BOTTUN_SHOW, true);
    }

    public static void putZoomButtonShow(Context context, int sgId, boolean isShow) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_ZOOM_BOTTUN_SHOW, isShow);
        editor.commit();
    }
    
    /**
     * Splits the stored string on ':' and compares each piece with the id as text; since
     * putCommendedPoi prepends ':' the first piece is empty and matches no number, e.g. ":5:9"
     * checks "", "5" and "9".
     */
    public static boolean hasCommendedPoi(Context context, int sgId, int poiId) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);
        String poiIds = settings.getString(KEY_COMMENTED_POI, "");
        // An empty or missing entry means no POI has been recorded, so the answer is false.
        if (poiIds.length() > 0) {
            String[] poiIdArray = poiIds.split(":");
            for (int i = 0; i < poiIdArray.length; i++) {
                if (String.valueOf(poiId).equals(poiIdArray[i])) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public static void putCommendedPoi(Context context, int sgId, int poiId) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);
        String poiIds = settings.getString(KEY_COMMENTED_POI, "");

        Editor editor = settings.edit();
        // Appends rather than replaces, so recording the same id twice stores it twice;
        // hasCommendedPoi still finds it.
        editor.putString(KEY_COMMENTED_POI, poiIds + ":" + poiId);
        editor.commit();
    }

    public static boolean getPoiShow(Context context, int sgId, String type) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);
        // The type string itself is the preference key, sharing the file with the fixed keys
        // above.
        return settings.getBoolean(type, true);
    }

    public static void putPoiShow(Context context, int sgId, String type, boolean show) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME + sgId, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(type, show);
        editor.commit();
    }
}
