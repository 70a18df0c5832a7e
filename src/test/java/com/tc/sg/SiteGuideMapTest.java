/*
 * One Robolectric test of the sample guide's map screen, checked by the pixels it draws.
 * ScreenSurface replaces SurfaceView's holder, so every canvas the map locks draws into the static
 * screen bitmap. setUp creates a new bitmap and makes background tasks and media preparation
 * immediate. The test reaches the map through the route chooser, then gives the surface its size
 * so drawing starts. It checks tile and POI colours at fixed pixels, taps a POI to open its bubble
 * and POI screen, and zooms across levels.
 */
package com.tc.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.touchchina.cityguide.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/** The map of the sample guide (Robolectric's screen: 320x470, so no @2x art). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SiteGuideMapTest.ScreenSurface.class)
public class SiteGuideMapTest {
	/**
	 * Matches Robolectric's default screen, so the bitmap covers the whole surface.
	 */
	static final int W = 320, H = 470;
	/**
	 * Static so the shadow's holder and the test read the same bitmap; replaced in setUp before
	 * each test.
	 */
	static Bitmap screen;

	/** The host's surface: what the map posts lands in a bitmap. */
	@Implements(SurfaceView.class)
	public static class ScreenSurface extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// A new canvas over the shared bitmap on each lock, so every frame draws over the
				// previous one.
				return new Canvas(screen);
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				// The dirty rectangle is ignored; the whole bitmap is always given.
				return lockCanvas();
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			// The map view obtains this holder, so its drawing goes to the bitmap.
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			// Returning the same holder makes emitSurfaceChanged reach the callbacks of the holder
			// the view uses.
			return holder;
		}
	}

	@Before
	public void setUp() {
		// AsyncTasks run at once on the calling thread, so their results exist as soon as the work
		// is started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Any media source is reported as 600 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	}

	private static void assertColour(int rgb, int x, int y) {
		// Passes when the summed red, green and blue differences are under 24; for example,
		// 0xE0D9B5 against 0xE8D9B5 differs by 8 in red only and passes.
		int p = screen.getPixel(x, y);
		assertTrue(String.format("%06x at %d,%d", p & 0xffffff, x, y),
				Math.abs(Color.red(p) - (rgb >> 16)) + Math.abs(Color.green(p) - (rgb >> 8 & 255))
						+ Math.abs(Color.blue(p) - (rgb & 255)) < 24);
	}

	/**
	 * Looks for an exact white pixel; right and bottom are exclusive.
	 */
	private static boolean hasWhite(int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (screen.getPixel(x, y) == Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	private static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling past the double-tap timeout lets any handler that waits out the double-tap window
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	@Test
	public void theMapDrawsTilesPoisAndTheRouteZoomsAndOpensAPoi() {
		// the app's own way in: the guide, the route chooser (first route), Go
		SGRoutesActivity routes = Robolectric.buildActivity(SGRoutesActivity.class, SiteGuideStartTest.openGuide())
				.setup().get();
		routes.findViewById(R.id.goButton).performClick();
		Intent intent = shadowOf(routes).getNextStartedActivity();
		SGMapActivity map = Robolectric.buildActivity(SGMapActivity.class, intent).setup().get();
		ImageMapView mapView = map.findViewById(R.id.imageMap);
		((ScreenSurface) org.robolectric.shadow.api.Shadow.extract(mapView)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);

		// level 1 (320x480): its tiles, the route 荷花池(start) 石桥(1) 假山(2) 古塔(end), other types by icon
		assertEquals(1, mapView.getLevel());
		assertColour(0xE8D9B5, 5, 5);
		assertColour(0x2E7D32, 90, 262);
		assertColour(0x1A3F8F, 139, 187);
		assertTrue(hasWhite(136, 184, 172, 222));
		assertTrue(hasWhite(61, 59, 97, 97));
		assertColour(0xB71C1C, 214, 112);
		assertColour(0x8B5A2B, 239, 272);
		assertColour(0x2E9E44, 49, 162);
		assertColour(0x1F6FD0, 149, 402);

		// tap 荷花池: its bubble; the arrow opens its POI screen
		tap(mapView, 99, 272);
		assertEquals(View.VISIBLE, map.findViewById(R.id.popViewLayout).getVisibility());
		assertEquals("荷花池", ((TextView) map.findViewById(R.id.nameText)).getText().toString());
		map.findViewById(R.id.detailButton).performClick();
		Intent poi = shadowOf(map).getNextStartedActivity();
		assertEquals(SGPoiActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals(102, poi.getIntExtra("poi_point_id", 0));
		assertTrue(poi.getBooleanExtra("POI_IS_ATTRACT", false));
		SGPoiActivity poiScreen = Robolectric.buildActivity(SGPoiActivity.class, poi).setup().get();
		assertEquals("荷花池", ((TextView) poiScreen.findViewById(R.id.headTitleText)).getText().toString());

		// the zoom-in button: level 1 at 1.41, then at 2, then level 0 with its own tiles
		View zoomIn = map.findViewById(R.id.zoominButton);
		zoomIn.performClick();
		assertEquals(1.41f, mapView.getZoom(), 0.01f);
		zoomIn.performClick();
		zoomIn.performClick();
		assertEquals(0, mapView.getLevel());
		// A different colour at the same corner shows that level 0 drew its own tiles.
		assertColour(0xCFE3C0, 5, 5);
	}
}
