/*
 * Robolectric tests that drive the guide's screens against StandInServer and then check both what
 * the screens show and what the server recorded in its users, logins, positions, ratings and
 * statuses. Before each test the server is started on the port of the service_url resource, and
 * after each test it is stopped. Each test first goes through SGStartActivity with openGuide,
 * because getSGData(1) and the device's registration come from that start screen. The screens are
 * then opened with open(), which builds an activity through create, start and resume and drains
 * the main looper. AsyncTask work runs inline, so one idle() is enough to see the results of a
 * request.
 */
package com.tc.sg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tc.stub.StandInServer;
import com.tc.weibo.WeiboActivity;
import com.touchchina.cityguide.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user service, the rating service and Weibo, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SiteGuideServicesTest {

    /**
     * The application context, used for resource strings and for building intents.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The app sends its requests to service_url, so the server listens on that URL's port.
        StandInServer.start(Uri.parse(ctx.getString(R.string.service_url)).getPort());
        // the host's part: AsyncTask work runs at once, and the media player knows every clip
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(600, 0) gives every clip a duration of 600 ms and no preparation delay, so
        // media playback on the screens never waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so each test ends by stopping it.
        StandInServer.stop();
    }

    private static void idle() {
        // Runs every task that has been posted to the main looper up to the current time.
        // Callbacks posted by screens and request tasks only run after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the sample guide as another app does and gives the screen it goes on to. */
    private Intent openGuide() {
        // Intent extra sg_id 1 selects the sample guide. The call to setup() takes the start
        // screen through create, start and resume.
        Activity start = Robolectric.buildActivity(SGStartActivity.class,
                new Intent(ctx, SGStartActivity.class).putExtra("sg_id", 1)).setup().get();
        idle();
        // Takes the intent that the start screen launched off the shadow's queue, so a second call
        // would not return it again.
        return shadowOf(start).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private Intent guideIntent(Class<?> cls) {
        // Unlike openGuide's intent, which does not set from_other_app, these intents set it to
        // false.
        return new Intent(ctx, cls).putExtra("sg_id", 1).putExtra("from_other_app", false);
    }

    private static SGData.PoiData.PoiPoint attraction() {
        // Reads the guide data that openGuide loaded, so it is called only after openGuide.
        for (SGData.PoiData.PoiPoint p : SGDataManager.getSGData(1).SITE_DATA.mapData.poiData.poiPoints) {
            if ("attract".equals(p.type)) {
                return p;
            }
        }
        // Fails the test, rather than returning null, if no point has type "attract".
        throw new AssertionError("the sample guide has no attraction");
    }

    private SGPoiActivity openPoi(SGData.PoiData.PoiPoint p) {
        // POI_IS_ATTRACT is true because attraction() only returns points of type "attract".
        return open(SGPoiActivity.class, guideIntent(SGPoiActivity.class)
                .putExtra("poi_point_id", p.id).putExtra("POI_IS_ATTRACT", true));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Rates on the comment screen with the given stars and presses send. */
    private static void rate(SGCommentActivity c, float stars) {
        ((RatingBar) c.findViewById(R.id.ratingBar)).setRating(stars);
        // The send result arrives through the main looper, so idle() must follow the click before
        // any check.
        c.findViewById(R.id.sendButton).performClick();
        idle();
    }

    /** Sends the Weibo screen that this intent opens, as it comes. */
    private WeiboActivity sendWeibo(Intent intent) {
        // Fails early if the intent opens any screen other than WeiboActivity.
        assertEquals(WeiboActivity.class.getName(), intent.getComponent().getClassName());
        WeiboActivity weibo = open(WeiboActivity.class, intent);
        // Sends the text the Weibo screen prefills, unedited; the weibo_send_ok toast shows the
        // server took the status.
        weibo.findViewById(R.id.weiboSendButton).performClick();
        idle();
        assertEquals(ctx.getString(R.string.weibo_send_ok), ShadowToast.getTextOfLatestToast());
        return weibo;
    }

    @Test
    public void openingTheGuideRegistersLogsInAndSendsThePosition() {
        // The last known GPS fix is set before the guide opens so the start screen can read it;
        // the server should record it as "39.9 116.4".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(1000);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        openGuide();

        // Exactly one user is registered, and its name starts "android_SG_1 ".
        assertEquals(1, StandInServer.users.size());
        String who = StandInServer.users.iterator().next();
        assertTrue(who, who.startsWith("android_SG_1 "));
        // That same name logs in once, and its position row is the name followed by latitude and
        // longitude, separated by spaces.
        assertEquals(Arrays.asList(who), StandInServer.logins);
        assertEquals(Arrays.asList(who + " 39.9 116.4"), StandInServer.positions);
    }

    @Test
    public void poiScreenShowsTheServicesCountAndAverage() {
        openGuide();
        SGData.PoiData.PoiPoint p = attraction();
        // Ratings are kept under "android_SG_1 spot <id>" in tenths of... rather on a ten-point
        // scale: 6, 7 and 8 give a mean of 7, which halves to 3.5 stars, and the count shows as
        // "3" plus time_comment.
        StandInServer.ratings.put("android_SG_1 spot " + p.id, new ArrayList<>(Arrays.asList(6, 7, 8)));

        SGPoiActivity poi = openPoi(p);

        assertEquals("3" + ctx.getString(R.string.time_comment), text(poi, R.id.commentCountText));
        assertEquals(3.5f, ((RatingBar) poi.findViewById(R.id.markRatingBar)).getRating(), 0.01f);
    }

    @Test
    public void ratingTwiceFromTwoSessionsGivesTheNewAverage() {
        openGuide();
        SGData.PoiData.PoiPoint p = attraction();
        // The comment screen takes the point's id in sg_poi_point_id, not poi_point_id as the POI
        // screen does.
        Intent intent = guideIntent(SGCommentActivity.class).putExtra("sg_poi_point_id", p.id);

        rate(open(SGCommentActivity.class, intent), 3.5f);
        // A successful first rating marks the point as commended in SGSettings.
        assertTrue(SGSettings.hasCommendedPoi(ctx, 1, p.id));

        // A new screen for an already rated point; a sendButton tag of 1 offers a resend, and the
        // first click on it opens the rating again before rate() sends.
        SGCommentActivity again = open(SGCommentActivity.class, intent);
        assertEquals(1, again.findViewById(R.id.sendButton).getTag()); // resend is offered
        again.findViewById(R.id.sendButton).performClick();
        rate(again, 4.5f);

        // Stars are doubled for the server: 3.5 stars is stored as 7 and 4.5 stars as 9.
        assertEquals(Arrays.asList(7, 9), StandInServer.ratings.get("android_SG_1 spot " + p.id));
        assertEquals(ctx.getString(R.string.cg_comment_success), text(again, R.id.tipTitleText));
        assertEquals("2" + ctx.getString(R.string.comment_title_times), text(again, R.id.commentText));
        // The point's own rate becomes the server's mean, (7 + 9) / 2 = 8.0, and the count shown
        // becomes 2.
        assertEquals(8.0f, p.rate, 0.001f);
        // The tag is back at 1 after the second success, so a resend would be offered again.
        assertEquals(1, again.findViewById(R.id.sendButton).getTag());
    }

    @Test
    public void ratingWithTheServiceDownLeavesTheScreenAsItWas() {
        openGuide();
        SGData.PoiData.PoiPoint p = attraction();
        // The count from the guide data is taken before any request, because a failed send must
        // leave the count unchanged.
        int count = p.rateCount;
        // Stopped before the comment screen opens, so the rating request fails.
        StandInServer.stop();

        SGCommentActivity c = open(SGCommentActivity.class,
                guideIntent(SGCommentActivity.class).putExtra("sg_poi_point_id", p.id));
        rate(c, 3f);

        assertEquals(ctx.getString(R.string.cg_comment_fail), text(c, R.id.tipTitleText));
        assertEquals(count + ctx.getString(R.string.comment_title_times), text(c, R.id.commentText));
        // A tag of 0 means no resend is offered, and the failed point is not recorded as
        // commended.
        assertEquals(0, c.findViewById(R.id.sendButton).getTag());
        assertFalse(SGSettings.hasCommendedPoi(ctx, 1, p.id));
    }

    @Test
    public void weiboFromTheMapAndThePoiScreen() {
        openGuide();
        SGData sg = SGDataManager.getSGData(1);
        SGMapActivity map = open(SGMapActivity.class, guideIntent(SGMapActivity.class));
        map.findViewById(R.id.weiboButton).performClick();
        // The map's Weibo button starts an activity directly; sendWeibo checks that it is the
        // Weibo screen and sends it.
        sendWeibo(shadowOf(map).getNextStartedActivity());

        SGData.PoiData.PoiPoint p = attraction();
        SGPoiActivity poi = openPoi(p);
        poi.findViewById(R.id.weiboButton).performClick();
        sendWeibo(shadowOf(poi).getNextStartedActivity());

        // Statuses are in send order: index 0 comes from the map and index 1 from the POI screen.
        List<StandInServer.Status> posted = StandInServer.statuses;
        // The map's text is weibo_me_at, then the guide name, then weibo_content_tip; the POI
        // status only has to contain the point's title.
        assertEquals(ctx.getString(R.string.weibo_me_at) + sg.SG_NAME + ctx.getString(R.string.weibo_content_tip),
                posted.get(0).text);
        assertTrue(posted.get(1).text, posted.get(1).text.contains(p.title));
        assertEquals(2, posted.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsPostedWithTheStatus() throws Exception {
        openGuide();
        SGMapActivity map = open(SGMapActivity.class, guideIntent(SGMapActivity.class));
        map.findViewById(R.id.cameraButton).performClick();
        // The camera is started for a result, and its intent must be the image-capture action.
        Intent camera = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // the camera app saves its photo where it was asked to
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 bitmap, encoded as JPEG at quality 90.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Writes the photo to the file path given in EXTRA_OUTPUT, as a camera app would.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            file.write(jpeg.toByteArray());
        }
        // The result data is null, so the app must read the photo from the path it handed out and
        // not from the result.
        shadowOf(map).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent weibo = shadowOf(map).getNextStartedActivity();
        // The has_camera flag makes the Weibo screen show the photo view.
        assertTrue(weibo.getBooleanExtra("has_camera", false));
        assertEquals(View.VISIBLE, sendWeibo(weibo).findViewById(R.id.weiboPhotoImage).getVisibility());
        // The uploaded photo must be byte for byte the JPEG written above.
        assertArrayEquals(jpeg.toByteArray(), StandInServer.statuses.get(0).photo);
    }
}
