/*
 * Builds a two-day plan the way the create screen does and checks the day screen. It covers the
 * rows, distances from a simulated location, paging between days, the map with its markers, drag
 * and delete in edit mode, and opening an item's details and guide. The static app, data and plan
 * fields and the helpers idle(), list(), row(), text() and touch() are shared with PlanCheckTest
 * and PlanItemSelectTest. Row positions used in the tests follow assertRows(): each of the five
 * section headers is followed by that section's items.
 */
package com.tc.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.tc.TCUtil;
import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.tc.cg.CGSiteItemActivity;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanDayTest {

	/**
	 * Static so the other plan test classes can import them; makePlan() replaces them before each
	 * test.
	 */
	static Application app;
	static CGData data;
	static CGPlan plan;

	/** A two-day plan generated as the create screen does, the first of the list. */
	@Before
	public void setUp() {
		makePlan();
	}

	static void makePlan() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		data = CGData.getCGData(app);
		// The plan becomes index 0 of CG_PLAN_LIST, which is what no_plan 1 in startDay() opens.
		CGUtil.addCGPlan(app, data, 0, 2, 1, 0, 1, "", "", "北京两日");
		plan = data.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
	}

	static void idle() {
		// Advances the main looper clock by one second, so tasks posted with a delay of up to a
		// second run too; PlanListTest.idle() runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static PlanDayActivity startDay() {
		// The extras count from one: plan 1, day 1 is list entry 0 and its first day.
		Intent intent = new Intent(app, PlanDayActivity.class).putExtra("no_plan", 1).putExtra("no_day", 1);
		PlanDayActivity activity = Robolectric.buildActivity(PlanDayActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static DragListView list(PlanDayActivity a) {
		return (DragListView) a.findViewById(R.id.dayViewDragListView);
	}

	/** The row view of an adapter position, bound afresh. */
	static View row(PlanDayActivity a, int position) {
		// A null convertView makes the adapter inflate and bind a new view, so positions off
		// screen can be read and the view reflects the data as it is now.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now and no meta keys are held, so only the action and
		// the coordinates matter.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Row by row: five headers named as plan_section, each followed by its items. */
	static void assertRows(PlanDayActivity a, CGPlanDay day) {
		String[] sections = a.getResources().getStringArray(R.array.plan_section);
		int position = 0;
		for (int s = 0; s < 5; s++) {
			assertEquals(sections[s], text(row(a, position++), R.id.plan_day_item_divide_section));
			for (CGPlanItem item : day.cgPlanSectionList.get(s).cgPlanItemList) {
				View v = row(a, position++);
				assertEquals(item.sgItem.name, text(v, R.id.plan_day_item_content_name));
				assertEquals(item.sgItem.siteType, text(v, R.id.plan_day_item_content_typeText));
				// Grade and price are expected halved on the bars, within 0.1; for example a
				// commentGrade of 7 should show as 3.5.
				assertEquals(item.sgItem.commentGrade / 2, ((RatingBar) v.findViewById(R.id.plan_day_item_content_markRatingBar)).getRating(), 0.1);
				assertEquals(item.sgItem.price / 2, ((RatingBar) v.findViewById(R.id.plan_day_item_content_priceRatingBar)).getRating(), 0.1);
				assertNotNull(((ImageView) v.findViewById(R.id.plan_day_item_icon)).getDrawable());
			}
		}
		// The count check rules out any rows beyond the five headers and the day's items.
		assertEquals(position, list(a).getAdapter().getCount());
	}

	@Test
	public void dayShowsSectionsDistancesOtherDaysAndMapMarkers() throws Exception {
		PlanDayActivity a = startDay();
		assertEquals("北京两日", ((TextView) a.findViewById(R.id.titleText)).getText().toString());
		assertRows(a, plan.cgPlanDayList.get(0));
		// Row 1 is the first morning item; with no known location its distance text is empty.
		assertEquals("", text(row(a, 1), R.id.plan_day_item_distanceText));

		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// The simulated location uses the provider that TCUtil.getBestProvider returns for this
		// manager.
		Location fix = new Location(TCUtil.getBestProvider(lm));
		fix.setLatitude(39.9087);
		fix.setLongitude(116.3975);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		idle();
		SGItem first = plan.cgPlanDayList.get(0).cgPlanSectionList.get(0).cgPlanItemList.get(0).sgItem;
		// The inner getDistance measures from the simulated location to the item's coordinates;
		// the outer one turns that number into the text the row shows.
		assertEquals(TCUtil.getDistance(TCUtil.getDistance(39.9087, 116.3975, first.lat, first.lon)), text(row(a, 1), R.id.plan_day_item_distanceText));

		// The label is read before paging, so a different label afterwards shows that the page
		// moved.
		String day1 = text(a.findViewById(android.R.id.content), R.id.dayText);
		a.findViewById(R.id.nextDayButton).performClick();
		assertRows(a, plan.cgPlanDayList.get(1));
		assertNotEquals(day1, text(a.findViewById(android.R.id.content), R.id.dayText));
		a.findViewById(R.id.previousDayButton).performClick();
		assertRows(a, plan.cgPlanDayList.get(0));

		// the flip to the map: one numbered marker per item of the day, in visiting order
		a.findViewById(R.id.modeButton).performClick();
		idle();
		// The mode button swaps the list layout for the map layout.
		assertEquals(View.GONE, a.findViewById(R.id.contentListLayout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.contentMapLayout).getVisibility());
		MapView map = (MapView) a.findViewById(R.id.bMapView);
		ItemizedOverlay<?> markers = null;
		// The map may hold other overlays; the last ItemizedOverlay found is taken as the markers.
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				markers = (ItemizedOverlay<?>) o;
			}
		}
		List<SGItem> items = plan.cgPlanDayList.get(0).sgItemList;
		// One marker per entry of the day's sgItemList, titled in the same order.
		assertEquals(items.size(), markers.size());
		for (int i = 0; i < items.size(); i++) {
			assertEquals(items.get(i).name, markers.getItem(i).getTitle());
		}

		// a tap just above the last marker's point shows its bubble
		Method toPixels = MapView.class.getDeclaredMethod("toPixels", GeoPoint.class, Point.class);
		// setAccessible lets toPixels be called whatever its access; it maps the marker's GeoPoint
		// to screen pixels.
		toPixels.setAccessible(true);
		Point p = (Point) toPixels.invoke(map, markers.getItem(items.size() - 1).getPoint(), new Point());
		// A down and an up five pixels above that point, with no move between, make a tap.
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y - 5);
		View pop = a.findViewById(R.id.nameText);
		// The bubble is the parent of nameText; it becomes visible and names the last item.
		assertEquals(View.VISIBLE, ((View) pop.getParent()).getVisibility());
		assertEquals(items.get(items.size() - 1).name, ((TextView) pop).getText().toString());
	}

	@Test
	public void editDragsAnItemToAnotherSectionDeletesOneAndSaves() throws Exception {
		// The plan file is CG_PLAN_MY_PATH, the interest, an underscore, the creation millis and
		// .xml; its text before the edit is kept to compare.
		File file = new File(data.CG_PLAN_MY_PATH + plan.interest + "_" + plan.currentTimeMillis + ".xml");
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		PlanDayActivity a = startDay();
		CGPlanDay day = plan.cgPlanDayList.get(0);
		CGPlanItem moved = day.cgPlanSectionList.get(0).cgPlanItemList.get(0);
		a.findViewById(R.id.editLayout).performClick();
		idle();
		DragListView list = list(a);
		assertTrue(list.isEditing());

		// drag row 1 (first item of the morning) by its handle onto the header of the afternoon
		View from = list.getChildAt(1);
		View handle = from.findViewById(R.id.draglistview_indicator);
		assertEquals(View.VISIBLE, handle.getVisibility());
		// The afternoon header sits after the morning items, the lunch items and two headers. With
		// 2 morning items and 1 lunch item that is row 5: rows 0 header, 1 and 2 items, 3 header,
		// 4 item, 5 afternoon header.
		int afternoon = day.cgPlanSectionList.get(0).cgPlanItemList.size() + day.cgPlanSectionList.get(1).cgPlanItemList.size() + 2;
		float x = from.getWidth() - handle.getWidth() / 2f;
		// The drag starts at the handle's centre in the middle of row 1 and drops just inside the
		// top of the afternoon header.
		touch(list, MotionEvent.ACTION_DOWN, x, from.getTop() + from.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(afternoon).getTop() + 2);
		touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(afternoon).getTop() + 2);
		assertFalse(day.cgPlanSectionList.get(0).cgPlanItemList.contains(moved));
		// Dropped on a header, the item becomes that section's first item.
		assertEquals(moved, day.cgPlanSectionList.get(2).cgPlanItemList.get(0));

		// delete the moved item after confirmation
		idle();
		// The moved item is now right below the afternoon header: the morning has one item fewer,
		// then the lunch items, then three headers. With 1 morning and 1 lunch item left, that is
		// row 5.
		int position = day.cgPlanSectionList.get(0).cgPlanItemList.size() + day.cgPlanSectionList.get(1).cgPlanItemList.size() + 3;
		assertEquals(moved.name, text(list.getChildAt(position), R.id.plan_day_item_content_name));
		list.getChildAt(position).findViewById(R.id.plan_day_item_delete).performClick();
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The delete button asks first; only the positive button removes the item.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(day.cgPlanSectionList.get(2).cgPlanItemList.contains(moved));
		// Deleting takes the item out of its section and its site out of the day's sgItemList.
		assertFalse(day.sgItemList.contains(moved.sgItem));
		assertTrue(saved.contains("name=\"" + moved.name + "\""));

		// leaving edit mode saves the plan file
		a.findViewById(R.id.backButton).performClick();
		// Back ends edit mode at once, and the file is read right after without idle(), so the
		// write happens within the click.
		assertFalse(list.isEditing());
		String now = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertFalse(now.contains("name=\"" + moved.name + "\""));
	}

	@Test
	public void headerRowsCannotBeDragged() {
		PlanDayActivity a = startDay();
		a.findViewById(R.id.editLayout).performClick();
		idle();
		DragListView list = list(a);
		int before = plan.cgPlanDayList.get(0).cgPlanSectionList.get(0).cgPlanItemList.size();
		View header = list.getChildAt(0);
		// The touch goes where an item's handle would be, at the right edge of the morning header,
		// and is released over row 4 with no move in between.
		touch(list, MotionEvent.ACTION_DOWN, header.getWidth() - 5, header.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, header.getWidth() - 5, list.getChildAt(4).getTop() + 2);
		// The morning keeps the same number of items, so nothing was picked up from the header or
		// dropped.
		assertEquals(before, plan.cgPlanDayList.get(0).cgPlanSectionList.get(0).cgPlanItemList.size());
	}

	@Test
	public void itemOpensItsDetailsAndItsGuide() {
		PlanDayActivity a = startDay();
		DragListView list = list(a);
		// the generated first day starts with the best rated site, which has a guide
		SGItem item = plan.cgPlanDayList.get(0).cgPlanSectionList.get(0).cgPlanItemList.get(0).sgItem;
		// The generated day's first item is expected to be a main site.
		assertTrue(item.isMain);
		// A click on row 1, the first item, opens its details screen.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CGSiteItemActivity.class.getName(), intent.getComponent().getClassName());

		CGSiteItemActivity details = Robolectric.buildActivity(CGSiteItemActivity.class, intent).setup().get();
		View content = details.findViewById(android.R.id.content);
		assertEquals(item.name, text(content, R.id.site_item_name));
		assertEquals(item.region, text(content, R.id.site_item_region));
		assertEquals(item.openTime, text(content, R.id.site_item_time));
		details.findViewById(R.id.site_item_guide).performClick();
		Intent guide = shadowOf(details).getNextStartedActivity();
		assertEquals("com.tc.sg.SGStartActivity", guide.getComponent().getClassName());
		// The guide is started by class name with the site id; since the default for
		// from_other_app is true, passing this check needs the extra set to false.
		assertEquals(item.id, guide.getIntExtra("sg_id", -1));
		assertFalse(guide.getBooleanExtra("from_other_app", true));
	}
}
