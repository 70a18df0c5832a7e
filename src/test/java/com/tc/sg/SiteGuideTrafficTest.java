/*
 * Robolectric tests of the traffic screen, reached by going from the map to the guide list and
 * then to the list's third item. They use the idle, next, open and openMap helpers from
 * SiteGuideScreensTest. Robolectric's TabHost does not start tab activities, so tab() opens the
 * shown tab's content intent by hand. One test walks the around-map bubble, the taxi call and the
 * info page. The other turns off TCData.GOOGLE_MAP_USEABLE and restores it in a finally block.
 */
package com.tc.sg;

import static com.tc.sg.SiteGuideScreensTest.idle;
import static com.tc.sg.SiteGuideScreensTest.next;
import static com.tc.sg.SiteGuideScreensTest.open;
import static com.tc.sg.SiteGuideScreensTest.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tc.TCData;
import com.tc.TCHtmlActivity;
import com.touchchina.cityguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The traffic screen from the guide list, with and without the map library. */
@RunWith(RobolectricTestRunner.class)
public class SiteGuideTrafficTest {

    static SGTrafficActivity openTraffic() throws Exception {
        openMap(false).get().findViewById(R.id.guideButton).performClick();
        ListView list = open(SGGuideActivity.class, next()).get().findViewById(R.id.guideListview);
        // The list has no item views until they are populated; position 2 then opens the traffic
        // screen.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        return open(SGTrafficActivity.class, next()).get();
    }

    /** The host's part, which Robolectric's TabHost leaves out: it starts the shown tab's activity. */
    static <T extends Activity> T tab(SGTrafficActivity traffic, Class<T> cls) {
        TabHost.TabSpec spec = shadowOf(traffic.getTabHost()).getCurrentTabSpec();
        // Opens the intent of the currently shown tab spec as a separate activity, which is read
        // through its ShadowTabSpec.
        return open(cls, ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent()).get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void tap(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // A press and a release at the same point, 50 ms apart, which the map sees as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tabsShowTheAroundMapWithItsBubbleTheTaxiAndTheInfoPage() throws Exception {
        SGTrafficActivity traffic = openTraffic();
        SGAroundActivity around = tab(traffic, SGAroundActivity.class);
        assertEquals("示例市园林路1号", text(around.getWindow().getDecorView(), R.id.addressText));
        MapView map = around.findViewById(R.id.mapView);
        // The bubble is the parent of the title view inside the map, and it stays hidden until a
        // marker is tapped.
        View bubble = (View) map.findViewById(R.id.textViewTitle).getParent();
        assertEquals(View.GONE, bubble.getVisibility());

        // A tap on the site's marker (it stands above its point) opens the bubble there.
        Point site = map.toPixels(new GeoPoint(31235000, 121485000));
        tap(map, site.x, site.y - 5);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("示例园林", text(bubble, R.id.textViewTitle));
        assertEquals("示例市园林路1号", text(bubble, R.id.textViewContent));
        // Layout runs only after idle(), so the position checks come after it: the bubble is
        // centred within 10 px of the point and sits above it.
        idle();
        assertEquals(site.x, (bubble.getLeft() + bubble.getRight()) / 2, 10);
        assertTrue(bubble.getBottom() < site.y);
        // 60 px below the point misses the marker, and that hides the bubble.
        tap(map, site.x, site.y + 60);
        assertEquals(View.GONE, bubble.getVisibility());

        traffic.findViewById(R.id.taxiRadioButton).performClick();
        SGTaxiActivity taxi = tab(traffic, SGTaxiActivity.class);
        assertEquals("示例园林正门", text(taxi.getWindow().getDecorView(), R.id.destinationText));
        taxi.findViewById(R.id.callButton).performClick();
        // The call button dials the taxi number from the guide data, "10000".
        assertEquals("tel:10000", next().getDataString());

        traffic.findViewById(R.id.infoRadioButton).performClick();
        TCHtmlActivity info = tab(traffic, TCHtmlActivity.class);
        assertEquals(traffic.getString(R.string.sg_tab_button_name_info), text(info.getWindow().getDecorView(), R.id.titleText));
        // The info tab loads trafficinfo.html from the guide's folder in the assets.
        assertEquals("file:///android_asset/sg/1/traffic/trafficinfo.html",
                shadowOf((WebView) info.findViewById(R.id.htmlWebView)).getLastLoadedUrl());
    }

    @Test
    public void withoutTheMapLibraryAroundShowsTheTaxiAndOnlyATip() throws Exception {
        // A static flag, so it is put back in finally even if an assertion fails, and later tests
        // still see the map library.
        TCData.GOOGLE_MAP_USEABLE = false;
        try {
            SGTrafficActivity traffic = openTraffic();
            // Without the map library the taxi tab is the one shown first, so it is the activity
            // started here.
            tab(traffic, SGTaxiActivity.class);
            traffic.findViewById(R.id.aroundRadioButton).performClick();
            assertEquals(traffic.getString(R.string.google_map_unuseable_tip), ShadowToast.getTextOfLatestToast());
            // Pressing around only shows the tip, and the check stays on the taxi button.
            assertEquals(R.id.taxiRadioButton, ((RadioGroup) traffic.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        } finally {
            TCData.GOOGLE_MAP_USEABLE = true;
        }
    }
}
