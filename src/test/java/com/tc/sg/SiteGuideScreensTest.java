/*
 * Robolectric tests of the sample guide's map and the screens it opens. Static helpers set up the
 * host: inline background tasks, and media info for each clip keyed by asset offset. open checks
 * and builds the next started activity. openMap goes from SGStartActivity through the route
 * chooser to SGMapActivity with its surface sized. search runs the map's search dialog and returns
 * the bubble. Each test starts with openMap and covers one feature: search, locating, audio,
 * settings, the guide and more lists, or leaving with back.
 */
package com.tc.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tc.TCHtmlActivity;
import com.tc.TCPhotosActivity;
import com.tc.sg.SGData.MapData;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.touchchina.cityguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The map's search, locating, audio, settings, guide list, more list and leaving. */
@RunWith(RobolectricTestRunner.class)
public class SiteGuideScreensTest {

    /**
     * Read once, when the class loads, and shared by every helper and test.
     */
    static final Context ctx = RuntimeEnvironment.getApplication();

    /** The host's part: background work at once, and the media player knowing the guide's clips. */
    static void setUpHost() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's media player: each clip of the sample guide lasts a minute. An asset's
        // descriptor is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every clip under sg/1/audio is given a 60000 ms length and no preparation delay.
        for (String clip : ctx.getAssets().list("sg/1/audio")) {
            AssetFileDescriptor afd = ctx.getAssets().openFd("sg/1/audio/" + clip);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // Checks the intent's target first, so a wrong next screen fails here rather than building
        // the wrong activity.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    static Intent next() {
        // Reads the application's queue of started activities, which catches a start from any
        // screen; each call takes one intent off the queue, and null means none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the sample guide, goes through the route chooser and gives the map, shown on a surface. */
    static ActivityController<SGMapActivity> openMap(boolean fromOtherApp) throws Exception {
        // Called on every openMap, so each test registers the clips again.
        setUpHost();
        Robolectric.buildActivity(SGStartActivity.class, new Intent(ctx, SGStartActivity.class)
                .putExtra("sg_id", 1).putExtra("from_other_app", fromOtherApp)).setup();
        idle();
        // The first route is kept, and Go starts the map.
        open(SGRoutesActivity.class, next()).get().findViewById(R.id.goButton).performClick();
        ActivityController<SGMapActivity> map = open(SGMapActivity.class, next());
        ImageMapView view = map.get().findViewById(R.id.imageMap);
        // Sizes the surface to the view's own measured size, which starts the map drawing.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(),
                view.getHeight());
        return map;
    }

    /** Types part of a title in the map's search and picks the first match; gives the bubble. */
    static View search(SGMapActivity map, String part) {
        map.findViewById(R.id.searchButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchEdit)).setText(part);
        ListView list = dialog.findViewById(R.id.searchList);
        // Builds the list rows so the click below has a row to hit.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        idle();
        // Picking a match closes the dialog.
        assertFalse(dialog.isShowing());
        // The bubble is the first child of the pop-up layout.
        return ((ViewGroup) map.findViewById(R.id.popViewLayout)).getChildAt(0);
    }

    static PoiPoint poi(SGMapActivity map, String title) {
        return SGUtil.getPoiPoint(map.SG_DATA.SITE_DATA.mapData, title);
    }

    static int imageRes(View view, int id) {
        // Gives the resource the view's drawable was created from, such as R.drawable.pause.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchFindsPoisByPartOfTheirTitleAndShowsThePick() throws Exception {
        SGMapActivity map = openMap(false).get();
        map.findViewById(R.id.searchButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchEdit)).setText("荷");
        ListView list = dialog.findViewById(R.id.searchList);
        // "荷" matches exactly one POI title.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("荷花池", ((PoiPoint) list.getAdapter().getItem(0)).title);
        // Closes this dialog, so the next search opens a fresh one.
        dialog.dismiss();

        // After zooming in, the map must move so the picked POI sits at the screen's horizontal
        // centre, within 2 px.
        map.findViewById(R.id.zoominButton).performClick();
        View bubble = search(map, "石");
        assertEquals("石桥", ((TextView) bubble.findViewById(R.id.nameText)).getText().toString());
        assertTrue(map.findViewById(R.id.popViewLayout).isShown());
        ImageMapView view = map.findViewById(R.id.imageMap);
        assertEquals(view.SCREEN_WIDTH / 2, view.toScreenPoint(poi(map, "石桥").mapPoint).x, 2);
    }

    @Test
    public void aFixInsideTheMapShowsMeAndOneOutsideStopsLocating() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SGMapActivity map = openMap(false).get();
        ImageMapView view = map.findViewById(R.id.imageMap);
        map.findViewById(R.id.zoominButton).performClick();
        map.findViewById(R.id.locationButton).performClick();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The location button registers one update listener.
        assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());

        // A fix on the stone bridge, from the map's two anchors: the map centres on it.
        MapData data = map.SG_DATA.SITE_DATA.mapData;
        PoiPoint bridge = poi(map, "石桥");
        // Linear interpolation between the anchors; for example, with anchor x of 0 and 1000 at
        // longitudes 120.00 and 120.01, a bridge at x 250 gives 120.0025.
        double lon = data.ltAnchor.gpsPoint.lon + (bridge.mapPoint.x - data.ltAnchor.mapPoint.x)
                * (data.rbAnchor.gpsPoint.lon - data.ltAnchor.gpsPoint.lon) / (data.rbAnchor.mapPoint.x - data.ltAnchor.mapPoint.x);
        // The same interpolation on y gives the latitude.
        double lat = data.ltAnchor.gpsPoint.lat + (bridge.mapPoint.y - data.ltAnchor.mapPoint.y)
                * (data.rbAnchor.gpsPoint.lat - data.ltAnchor.gpsPoint.lat) / (data.rbAnchor.mapPoint.y - data.ltAnchor.mapPoint.y);
        shadowOf(lm).simulateLocation(fix(lat, lon));
        idle();
        MapData.ScreenPoint me = view.toScreenPoint(bridge.mapPoint);
        assertEquals(view.SCREEN_WIDTH / 2, me.x, 2);
        assertEquals(view.SCREEN_HEIGHT / 2, me.y, 2);
        // A fix inside the map shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // One degree north puts the fix far outside the map's anchors.
        shadowOf(lm).simulateLocation(fix(lat + 1, lon));
        idle();
        assertEquals(ctx.getString(R.string.sg_location_bad), ShadowToast.getTextOfLatestToast());
        // The bad fix also removes the listener, which stops locating.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current elapsed-realtime clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void clipsPlayAndPauseFromTheBubbleAndThePoiScreen() throws Exception {
        SGMapActivity map = openMap(false).get();
        // One PoiAudio is shared by the map and the POI screen, so both control the same playback.
        PoiAudio audio = map.SG_DATA.MY_AUDIO;
        View bubble = search(map, "荷花");
        bubble.findViewById(R.id.playButton).performClick();
        idle();
        assertTrue(audio.isPlaying());
        assertEquals(R.drawable.pause, imageRes(bubble, R.id.playButton));
        AudioController bar = map.findViewById(R.id.audioController);
        assertEquals("荷花池: 荷花池的由来", ((TextView) bar.findViewById(R.id.audioNameText)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SeekBar seek = bar.findViewById(R.id.seekBar);
        // The maximum is the clip's 60000 ms length set in setUpHost.
        assertEquals(60000, seek.getMax());
        // After 5 s of clock the progress is near 5000 ms, within 200 ms.
        assertEquals(5000, seek.getProgress(), 200);
        // Remaining time: 60 s minus 5 s.
        assertEquals("00:55", ((TextView) bar.findViewById(R.id.audioTimeText)).getText().toString());

        bubble.findViewById(R.id.playButton).performClick();
        idle();
        assertFalse(audio.isPlaying());
        // Pausing switches both the bubble's icon and the bar's icon back to play.
        assertEquals(R.drawable.play, imageRes(bubble, R.id.playButton));
        assertEquals(R.drawable.audio_play, imageRes(bar, R.id.playButton));

        // The arrow opens the POI screen, whose clip list plays the second clip.
        bubble.findViewById(R.id.detailButton).performClick();
        ActivityController<SGPoiActivity> poiController = open(SGPoiActivity.class, next());
        Activity poiScreen = poiController.get();
        ListView clips = poiScreen.findViewById(R.id.audio_info);
        shadowOf(clips).populateItems();
        // Row 1 is the POI's second clip.
        shadowOf(clips).performItemClick(1);
        idle();
        assertTrue(audio.isPlaying());
        assertEquals("荷花池: 夏日赏荷", audio.getPlayingAudioName());
        AudioController poiBar = poiScreen.findViewById(R.id.audioController);
        poiBar.findViewById(R.id.playButton).performClick();
        idle();
        assertFalse(audio.isPlaying());
        assertEquals(R.drawable.audio_play, imageRes(poiBar, R.id.playButton));

        // The host can't read the second clip when the first ends: nothing plays, and play tries
        // it again once it can be read.
        long second = ctx.getAssets().openFd("sg/1/audio/lotus2.wav").getStartOffset();
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("unreadable"));
        // Only the second clip's offset maps to the failing source; every other clip still
        // resolves.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == second ? "unreadable" : "asset@" + offset);
        shadowOf(clips).performItemClick(0);
        // The first clip lasts 60 s, so after 61 s it has ended and the player has tried the
        // unreadable second clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(audio.isPlaying());
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Once the clip can be read again, play retries the same second clip.
        poiBar.findViewById(R.id.playButton).performClick();
        idle();
        assertTrue(audio.isPlaying());
        assertEquals("荷花池: 夏日赏荷", audio.getPlayingAudioName());

        // Leaving the POI screen leaves only the map's controller listening.
        Intent broadcast = new Intent(PoiAudio.AUDIO_BROADCAST);
        // Two receivers: the controllers of the map and of the POI screen.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).size());
        poiController.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).size());
    }

    @Test
    public void settingsChangeRouteZoomButtonsAndPoiTypesAndTheMapFollows() throws Exception {
        ActivityController<SGMapActivity> mapController = openMap(false);
        SGMapActivity map = mapController.get();
        map.findViewById(R.id.settingButton).performClick();
        // Robolectric does not pause the map when settings start, so the test pauses it here and
        // resumes it after settings close.
        mapController.pause();
        ActivityController<SGSettingActivity> settings = open(SGSettingActivity.class, next());
        SGSettingActivity screen = settings.get();
        screen.findViewById(1).performClick(); // the second route
        ((CompoundButton) screen.findViewById(R.id.buttonToggleButton)).setChecked(false);
        ViewGroup types = screen.findViewById(R.id.poiSettingLayout);
        // Stays -1 if no type is "cafe", and the row lookup below then fails.
        int cafe = -1;
        for (int i = 0; i < map.SG_DATA.SITE_TYPES.size(); i++) {
            if (map.SG_DATA.SITE_TYPES.get(i).type.equals("cafe")) {
                cafe = i;
            }
        }
        // each type row is followed by a divider
        ((CompoundButton) ((ViewGroup) types.getChildAt(2 * cafe)).getChildAt(1)).setChecked(false);
        screen.findViewById(R.id.backButton).performClick();
        // Back finishes settings; destroying them and resuming the map lets the map apply the
        // changes.
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();
        mapController.resume();
        idle();

        ImageMapView view = map.findViewById(R.id.imageMap);
        // The second route has three points, with 茶室 in the middle.
        assertEquals(3, view.ROUTE.poiPoints.size());
        assertEquals("茶室", view.ROUTE.poiPoints.get(1).title);
        // Turning the zoom-button setting off hides both zoom buttons.
        assertEquals(View.GONE, map.findViewById(R.id.zoominButton).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.zoomoutButton).getVisibility());
        // The cafe type is stored as unchecked in the map's data.
        assertFalse(map.SG_DATA.SITE_DATA.mapData.siteTypes.get(cafe).isCheck);
    }

    @Test
    public void guideListOpensAPageAndThePhotoAlbum() throws Exception {
        SGMapActivity map = openMap(false).get();
        map.findViewById(R.id.guideButton).performClick();
        ListView list = open(SGGuideActivity.class, next()).get().findViewById(R.id.guideListview);
        shadowOf(list).populateItems();
        // The guide list has three entries: index 0 opens the album, and index 1 opens a page.
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        TCHtmlActivity page = open(TCHtmlActivity.class, next()).get();
        assertEquals("园林简介", ((TextView) page.findViewById(R.id.titleText)).getText().toString());
        assertEquals("file:///android_asset/sg/1/pages/intro.html",
                shadowOf((WebView) page.findViewById(R.id.htmlWebView)).getLastLoadedUrl());

        shadowOf(list).performItemClick(0);
        TCPhotosActivity photos = open(TCPhotosActivity.class, next()).get();
        assertEquals(ctx.getString(R.string.sg_album), ((TextView) photos.findViewById(R.id.titleText)).getText().toString());
        TextView index = photos.findViewById(R.id.photoIndexText);
        int count = map.SG_DATA.SITE_DATA.ALBUM_DATA.album.size();
        // The index text reads position over count, starting from 1.
        assertEquals("1/" + count, index.getText().toString());
        assertNotNull(((ImageView) photos.findViewById(R.id.photoImage)).getDrawable());
        photos.findViewById(R.id.nextButton).performClick();
        assertEquals("2/" + count, index.getText().toString());
        photos.findViewById(R.id.previousButton).performClick();
        photos.findViewById(R.id.previousButton).performClick();
        // Two steps back from 2 stop at 1, so previous does not wrap around to the last photo.
        assertEquals("1/" + count, index.getText().toString());

        // an entry of another kind, here a photo file, opens nothing
        map.SG_DATA.SITE_DATA.collectionData.items.get(1).url = "file:///android_asset/sg/1/photos/p1.jpg";
        shadowOf(list).performItemClick(1);
        // No activity was started.
        assertNull(next());
    }

    @Test
    public void moreListOpensItsPages() throws Exception {
        SGMapActivity map = openMap(false).get();
        map.findViewById(R.id.moreButton).performClick();
        ListView list = open(SGMoreActivity.class, next()).get().findViewById(R.id.moreListview);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        TCHtmlActivity page = open(TCHtmlActivity.class, next()).get();
        // Entry 1 of the more list opens the about page from the assets.
        assertEquals("关于", ((TextView) page.findViewById(R.id.titleText)).getText().toString());
        assertEquals("file:///android_asset/more/about.html",
                shadowOf((WebView) page.findViewById(R.id.htmlWebView)).getLastLoadedUrl());
    }

    @Test
    public void backLeavesTheMap() throws Exception {
        SGMapActivity map = openMap(false).get();
        map.onBackPressed();
        // Opened from within the app, back finishes the map without asking.
        assertTrue(map.isFinishing());
    }

    @Test
    public void backAsksFirstWhenOpenedFromAnotherApp() throws Exception {
        SGMapActivity map = openMap(true).get();
        map.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and keeps the map open.
        dialog.findViewById(R.id.cancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(map.isFinishing());

        map.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // Confirming finishes the map and stops SGService.
        assertTrue(map.isFinishing());
        assertEquals(SGService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
