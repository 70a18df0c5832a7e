/*
 * Robolectric tests that open the sample guide (sg_id 1) through SGStartActivity and check four
 * things: the parsed SGData, the video-first path taken when the guide on storage holds a video,
 * two XML parsing cases, and the route chooser leading to the map. Some tests copy the guide from
 * the assets into a temporary folder and point the static TCData.SG_ROOT at that folder. tearDown
 * puts SG_ROOT back on the asset path, so each test starts from the assets. openGuide is static
 * and package-visible, and it checks that the start screen finishes after starting exactly one
 * screen.
 */
package com.tc.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tc.TCData;
import com.touchchina.cityguide.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opening the sample guide (sg_id 1) and choosing a route. */
@RunWith(RobolectricTestRunner.class)
public class SiteGuideStartTest {
	/**
	 * A new empty folder for each test, deleted afterwards, that serves as storage for copyGuide.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void setUp() {
		// the host's part: AsyncTask work runs at once, and the media player knows every clip
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Same host setup as the services test: AsyncTask work runs inline, and every clip lasts
		// 600 ms with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
	}

	@After
	public void tearDown() {
		// SG_ROOT is static and copyGuide changes it, so it is reset here or later tests would
		// read a deleted folder.
		TCData.SG_ROOT = "file:///android_asset/sg/";
	}

	/** Starts the guide as another app would and returns the screen it opens. */
	static Intent openGuide() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SGStartActivity.class).putExtra("sg_id", 1);
		Activity start = Robolectric.buildActivity(SGStartActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The start screen finishes itself and starts exactly one screen, which the null check on
		// a second read proves.
		assertTrue(start.isFinishing());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertNull(shadowOf(start).getNextStartedActivity());
		return next;
	}

	@Test
	public void opensTheRouteChooserOnTheParsedGuide() {
		Intent next = openGuide();
		assertEquals(SGRoutesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("sg_id", 0));

		SGData data = SGDataManager.getSGData(1);
		// These counts and values are the sample guide's content: 7 points, 2 routes, 8 album
		// photos and 2 more items.
		assertEquals("示例园林", data.SG_NAME);
		assertEquals(7, data.SITE_DATA.mapData.poiData.poiPoints.size());
		assertEquals(2, data.SITE_DATA.routeData.routes.size());
		assertEquals(8, data.SITE_DATA.ALBUM_DATA.album.size());
		// the album entry heads the collection; the traffic page is told by its name
		assertEquals("photos://", data.SITE_DATA.collectionData.items.get(0).url);
		assertTrue(data.SITE_DATA.collectionData.items.get(2).url.startsWith("traffic://file:///android_asset/sg/1/"));
		assertEquals("10000", data.SITE_DATA.TRAFFIC_DATA.taxi.telephone);
		assertEquals(2, data.MORE_DATA.getMoreItems().size());
		// A static flag that ends up true once the sample guide is loaded.
		assertTrue(SGService.isAudioSupport);
	}

	/** The sample guide copied to storage, which becomes the guides' root; gives its folder. */
	private Path copyGuide() throws Exception {
		// A path relative to the working directory, so the tests are run from the module folder.
		Path from = Paths.get("src/main/assets/sg/1");
		Path to = storage.getRoot().toPath().resolve("1");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields parents before children, so copying a directory creates it empty
			// before its files are copied in. The first entry is the guide's folder itself, which
			// relativizes to "" and resolves to the target.
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
		TCData.SG_ROOT = storage.getRoot().getPath() + "/";
		return to;
	}

	@Test
	public void aGuideOnStorageShowsTheVideoFirstThenTheSameScreen() throws Exception {
		Path to = copyGuide();
		Files.createDirectories(to.resolve("media"));
		// An empty file is enough; its presence at media/vid.mp4 makes the start screen open the
		// video first.
		Files.write(to.resolve("media/vid.mp4"), new byte[0]);

		Intent video = openGuide();
		assertEquals(SGVideoActivity.class.getName(), video.getComponent().getClassName());
		// The video path is the guide's folder, a separator, and the relative path.
		assertEquals(to + File.separator + "media/vid.mp4", video.getStringExtra("video_path"));

		Activity player = Robolectric.buildActivity(SGVideoActivity.class, video).setup().get();
		// Closing the video leads to the same route chooser as a guide without a video, and
		// finishes the player.
		player.findViewById(R.id.crossImageButton).performClick();
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(SGRoutesActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(player.isFinishing());
	}

	@Test
	public void textAroundAnEntityKeepsItsSpacesAndAnEmptyAlbumEndsAtItsTag() throws Exception {
		Path content = copyGuide().resolve("content.xml");
		// Both replace targets must match content.xml exactly, including the newline and
		// indentation; otherwise replace changes nothing and the checks below fail.
		String xml = new String(Files.readAllBytes(content), StandardCharsets.UTF_8)
				.replace("<taxidest>示例园林正门</taxidest>", "<taxidest>Main Gate &amp; Ticket Office</taxidest>")
				.replace("<url>poi/101.html</url>\n      <album><img>photos/p1.jpg</img></album>",
						"<album></album>\n      <url>poi/101.html</url>");
		Files.write(content, xml.getBytes(StandardCharsets.UTF_8));
		openGuide();

		SGData data = SGDataManager.getSGData(1);
		// The spaces on either side of the decoded &amp; are kept, so the text pieces around an
		// entity are joined without trimming.
		assertEquals("Main Gate & Ticket Office", data.SITE_DATA.TRAFFIC_DATA.taxi.destination);
		SGData.PoiData.PoiPoint gate = SGUtil.getPoiPoint(data, 101);
		// The emptied album, now placed before url, yields no photos, and the url after it is
		// still read and resolved against the guide's folder.
		assertEquals(0, gate.album.size());
		assertEquals(content.getParent() + File.separator + "poi/101.html", gate.url);
	}

	@Test
	public void theChosenRouteIsStoredAndGoOpensTheMap() {
		Activity routes = Robolectric.buildActivity(SGRoutesActivity.class, openGuide()).setup().get();
		RadioGroup group = routes.findViewById(R.id.radioGroup);
		// One radio button for each of the sample's two routes.
		assertEquals(2, group.getChildCount());
		assertEquals("休闲路线", ((TextView) group.getChildAt(1)).getText().toString());

		group.getChildAt(1).performClick();
		// Clicking the second route stores index 1 for guide 1 and shows that route's description.
		assertEquals(1, SGSettings.getRouteIndex(routes, 1));
		assertEquals("从正门到茶室小坐，再去荷花池，约半小时。",
				((TextView) routes.findViewById(R.id.descriptionText)).getText().toString());

		routes.findViewById(R.id.goButton).performClick();
		Intent map = shadowOf(routes).getNextStartedActivity();
		assertEquals(SGMapActivity.class.getName(), map.getComponent().getClassName());
		SGMapActivity mapActivity = Robolectric.buildActivity(SGMapActivity.class, map).setup().get();
		ImageMapView view = mapActivity.findViewById(R.id.imageMap);
		StringBuilder titles = new StringBuilder();
		for (SGData.PoiData.PoiPoint poi : view.ROUTE.poiPoints) {
			titles.append(poi.title).append(poi.index);
		}
		// The map's route lists its points by descending index, 2, 1, 0, each title followed by
		// its index.
		assertEquals("荷花池2茶室1正门0", titles.toString());
	}
}
