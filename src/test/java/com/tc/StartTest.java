/*
 * Runs the app under Robolectric with native graphics, starts activities from intents built as the
 * platform would build them, and renders their screens to PNG files. The launcher test looks the
 * activity up through the package manager, so it also checks the manifest's launcher entry. The
 * site guide test makes background tasks and media predictable, lets the main looper run, and
 * follows the intent the start screen sends on to the routes screen.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tc.sg.SGRoutesActivity;
import com.tc.sg.SGStartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's two starts, as Android makes them: the launcher of the manifest, and the site guide
 * opened by another app with an int extra sg_id. Each first screen is written to target/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherOpensThePlanList() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals("com.tc.plan.CityGuidePlanActivity", launch.getComponent().getClassName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start and resume before the screen is drawn.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		snapshot(activity, "start-plans.png");
	}

	@Test
	public void siteGuideOpensFromAnotherApp() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(
				RuntimeEnvironment.getApplication(), SGStartActivity.class.getName());
		intent.putExtra("sg_id", 1);
		// the host's part: AsyncTask work runs in turn, and the media player knows every clip
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		SGStartActivity start = Robolectric.buildActivity(SGStartActivity.class, intent).setup().get();
		// Idling the main looper runs the work posted during startup, which is where the start
		// screen launches its next activity.
		shadowOf(Looper.getMainLooper()).idle();
		snapshot(start, "start-guide.png");
		// The shadow records started intents instead of launching them, so the routes screen is
		// built by hand below from that intent.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(SGRoutesActivity.class.getName(), next.getComponent().getClassName());
		snapshot(Robolectric.buildActivity(SGRoutesActivity.class, next).setup().get(), "start-routes.png");
	}

	private static void snapshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// Measuring at an exact 640 by 960 makes every snapshot the same size, whatever the test
		// window is.
		view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 640, 960);
		Bitmap bitmap = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The folder comes from the buildDir system property, and defaults to target.
		File file = new File(System.getProperty("buildDir", "target"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertNotNull(file);
	}
}
