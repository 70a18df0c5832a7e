/*
 * Robolectric tests of a plan day's route feature, driven through the screens. generatePlan builds
 * one plan in the shared CGData before each test. Each test reaches PlanRouteSelectActivity
 * through the day screen's route button, chooses start and end points with pick, and builds
 * PlanRouteMapActivity from the started intent with route. steps reads the route's texts by paging
 * with the next button. fix feeds GPS positions to the LocationManager listeners. The cases cover
 * identical points, a short walk, transit from the current location, and driving.
 */
package com.tc.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.tc.TCUtil;
import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The route between two items of a plan day, from the day's route button. */
@RunWith(RobolectricTestRunner.class)
public class PlanRouteTest {
	/**
	 * The application of the current test run, set in generatePlan and used for intents, strings
	 * and the location service.
	 */
	private Application app;
	private CGPlan plan;

	@Before
	public void generatePlan() {
		app = RuntimeEnvironment.getApplication();
		CGData cg = CGData.getCGData(app);
		// Adds the plan built from the first interest type, so index 0 of CG_PLAN_LIST exists in
		// every test; the numeric arguments are passed as they stand.
		CGUtil.addCGPlan(app, cg, 0, 3, 0, 0, cg.CG_PLAN_DATA.INTEREST_TYPE_ARRAY.get(0).id, "", "", "路线");
		plan = cg.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
	}

	private PlanRouteSelectActivity openRouteScreen() {
		Intent day = new Intent(app, PlanDayActivity.class).putExtra("no_plan", 1).putExtra("no_day", 1);
		PlanDayActivity dayActivity = Robolectric.buildActivity(PlanDayActivity.class, day).setup().get();
		// Robolectric records the started activity rather than running it, so the intent is taken
		// from the day activity's shadow and built by hand.
		dayActivity.findViewById(R.id.routeLayout).performClick();
		Intent next = shadowOf(dayActivity).getNextStartedActivity();
		return Robolectric.buildActivity(PlanRouteSelectActivity.class, next).setup().get();
	}

	/** Picks the day's item as the start or end point (the layout of that point first). */
	private void pick(PlanRouteSelectActivity screen, int pointLayout, int day, int child) {
		// The point layout is clicked first so the list pick that follows applies to that point.
		screen.findViewById(pointLayout).performClick();
		ExpandableListView list = screen.findViewById(R.id.dayExpandableList);
		// Converts a (group, child) pair to the list's flat index; for example, child 0 of
		// expanded group 0 is flat position 1, because the group row comes first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(day, child));
		list.performItemClick(null, flat, 0);
	}

	private PlanRouteMapActivity route(PlanRouteSelectActivity screen) {
		screen.findViewById(R.id.routeButton).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		PlanRouteMapActivity map = Robolectric.buildActivity(PlanRouteMapActivity.class, next).setup().get();
		// Drains the main looper so that results the map screen posts are shown before the caller
		// reads any text.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** The texts of the shown route, pressing next until its button shows the end. */
	private List<String> steps(PlanRouteMapActivity map) {
		TextView routeText = map.findViewById(R.id.routeText);
		ImageView next = map.findViewById(R.id.nextButton);
		List<String> texts = new ArrayList<String>();
		texts.add(routeText.getText().toString());
		// Paging stops when the next button shows the right_route_n image, which marks the end;
		// the 50-text cap ends the loop if that image never appears.
		while (shadowOf(next.getDrawable()).getCreatedFromResId() != R.drawable.right_route_n && texts.size() < 50) {
			next.performClick();
			texts.add(routeText.getText().toString());
			// Each step shown after next must also appear as the name text.
			assertEquals(routeText.getText(),
					((TextView) map.findViewById(R.id.nameText)).getText());
		}
		return texts;
	}

	/** A GPS fix reaches the app's listeners. */
	private void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners, and idling runs any work
		// they post to the main thread.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusesTheSamePointTwice() {
		PlanRouteSelectActivity screen = openRouteScreen();
		// both points are my location at first
		screen.findViewById(R.id.routeButton).performClick();
		assertEquals(app.getString(R.string.route_start_end_same), ShadowToast.getTextOfLatestToast());

		pick(screen, R.id.startPointLayout, 0, 0);
		pick(screen, R.id.endPointLayout, 0, 0);
		assertEquals(plan.cgPlanDayList.get(0).sgItemList.get(0).name,
				((TextView) screen.findViewById(R.id.endPointText)).getText().toString());
		// The toast text is the same as before, so without the reset the assertion below would
		// pass even if this click showed no toast.
		ShadowToast.reset();
		screen.findViewById(R.id.routeButton).performClick();
		assertEquals(app.getString(R.string.route_start_end_same), ShadowToast.getTextOfLatestToast());
		// No map screen was started for the refused route.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void walksBetweenItemsUnderTwoKilometres() {
		// pair holds {day, start item, end item}; every loop also stops once it is set.
		int[] pair = null;
		for (int d = 0; d < plan.cgPlanDayList.size() && pair == null; d++) {
			List<SGItem> items = plan.cgPlanDayList.get(d).sgItemList;
			for (int i = 0; i < items.size() && pair == null; i++) {
				for (int j = 0; j < items.size() && pair == null; j++) {
					double metres = TCUtil.getDistance(items.get(i).lat, items.get(i).lon, items.get(j).lat, items.get(j).lon);
					// The lower bound skips an item paired with itself (0 m) and items almost on
					// top of each other; the upper bound keeps the walk under 2 km.
					if (metres > 100 && metres < 2000) {
						pair = new int[] { d, i, j };
					}
				}
			}
		}
		assertNotNull("two items of a day under 2 km apart", pair);
		PlanRouteSelectActivity screen = openRouteScreen();
		pick(screen, R.id.startPointLayout, pair[0], pair[1]);
		pick(screen, R.id.endPointLayout, pair[0], pair[2]);
		List<String> steps = steps(route(screen));
		// At least a start step, one leg and the arrival.
		assertTrue(steps.toString(), steps.size() >= 3);
		assertTrue(steps.get(0), steps.get(0).startsWith("从起点") && steps.get(0).contains("步行"));
		assertEquals("到达终点", steps.get(steps.size() - 1));
	}

	@Test
	public void takesTransitFromMyLocationByTimeOrTransfers() {
		PlanRouteSelectActivity screen = openRouteScreen();
		SGItem item = plan.cgPlanDayList.get(0).sgItemList.get(0);
		// Puts the fix 0.05° north and east of the first item, about 5.5 km in latitude alone,
		// well beyond the 2 km the walking test uses.
		fix(item.lat + 0.05, item.lon + 0.05);
		pick(screen, R.id.startPointLayout, 0, 0);
		// After an item is picked as the start, the location layout sets the start back to the
		// current fix, so the route runs from the fix to item 0.
		screen.findViewById(R.id.locationLayout).performClick();
		pick(screen, R.id.endPointLayout, 0, 0);
		PlanRouteMapActivity map = route(screen);

		List<String> timeFirst = steps(map);
		// In the time-first plan, the second step uses the metro and the third is a transfer.
		assertTrue(timeFirst.toString(), timeFirst.get(1).contains("地铁") && timeFirst.get(2).startsWith("换乘"));
		assertTrue(timeFirst.get(timeFirst.size() - 1).endsWith("到达终点"));

		map.findViewById(R.id.transitFirstButton).performClick();
		// Switching to the fewer-transfers plan produces a new result, which is drained before the
		// steps are read again.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> fewerTransfers = steps(map);
		assertNotEquals(timeFirst, fewerTransfers);
		// Exactly three texts: the start, one bus leg and the arrival.
		assertTrue(fewerTransfers.toString(), fewerTransfers.size() == 3 && fewerTransfers.get(1).contains("公交"));
		// my location and the one route shown
		assertEquals(2, ((MapView) map.findViewById(R.id.bMapView)).getOverlays().size());
	}

	@Test
	public void drivesWhenThereIsNoTransit() {
		PlanRouteSelectActivity screen = openRouteScreen();
		SGItem item = plan.cgPlanDayList.get(0).sgItemList.get(0);
		// A fix 0.6° north of the item, roughly 67 km away, where the test expects a driving
		// route.
		fix(item.lat + 0.6, item.lon);
		pick(screen, R.id.endPointLayout, 0, 0);
		List<String> steps = steps(route(screen));
		// The first step describes driving rather than walking or transit.
		assertTrue(steps.toString(), steps.get(0).contains("行驶"));
	}
}
