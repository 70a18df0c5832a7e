/*
 * Follows the add path of the day screen's edit mode. The lunch header's add button opens the type
 * screen, choosing restaurants opens the item list, and marked items return to the lunch section
 * when both screens finish. Between those steps it checks the list's default order, the search,
 * the sub-type filter, all six sort orders and the grouped region view. The plan and helpers come
 * from PlanDayTest, so makePlan() runs before each test.
 */
package com.tc.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tc.plan.PlanDayTest.app;
import static com.tc.plan.PlanDayTest.data;
import static com.tc.plan.PlanDayTest.idle;
import static com.tc.plan.PlanDayTest.list;
import static com.tc.plan.PlanDayTest.makePlan;
import static com.tc.plan.PlanDayTest.plan;
import static com.tc.plan.PlanDayTest.row;
import static com.tc.plan.PlanDayTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;

import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.touchchina.cityguide.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanItemSelectTest {

	@Before
	public void setUp() {
		makePlan();
	}


	/**
	 * Items are read from the adapter in list order, so rows need not be laid out.
	 */
	private static List<SGItem> shown(ListView list) {
		List<SGItem> items = new ArrayList<SGItem>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((SGItem) list.getAdapter().getItem(i));
		}
		return items;
	}

	@Test
	public void addButtonPicksACategorySearchesFiltersSortsAndAddsTheMarkedItems() {
		ActivityController<PlanDayActivity> day = Robolectric.buildActivity(PlanDayActivity.class,
				new Intent(app, PlanDayActivity.class).putExtra("no_plan", 1).putExtra("no_day", 1)).setup();
		idle();
		PlanDayActivity a = day.get();
		a.findViewById(R.id.editLayout).performClick();
		idle();
		// the add button on the lunch header
		CGPlanDay planDay = plan.cgPlanDayList.get(0);
		// The lunch header comes after the morning header and the morning items.
		int lunch = planDay.cgPlanSectionList.get(0).cgPlanItemList.size() + 1;
		list(a).getChildAt(lunch).findViewById(R.id.plan_day_item_divide_add).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// index_section counts from 0, so 1 is lunch.
		assertEquals(1, intent.getIntExtra("index_section", -1));

		PlanTypeSelectActivity types = Robolectric.buildActivity(PlanTypeSelectActivity.class, intent).setup().get();
		types.findViewById(R.id.restaurantLayout).performClick();
		PlanItemSelectActivity items = Robolectric.buildActivity(PlanItemSelectActivity.class, shadowOf(types).getNextStartedActivity())
				.setup().get();
		ListView siteList = (ListView) items.findViewById(R.id.siteList);
		List<SGItem> all = shown(siteList);
		// The restaurant data holds 11 entries, ordered by comment grade from high to low until a
		// sort is chosen.
		assertEquals(11, all.size());
		for (int i = 1; i < all.size(); i++) {
			assertTrue(all.get(i - 1).commentGrade >= all.get(i).commentGrade);
		}

		((EditText) items.findViewById(R.id.searchEdit)).setText("小吃");
		// The search matches two entries; clearing the text on the next line brings back the full
		// list.
		assertEquals(2, shown(siteList).size());
		((EditText) items.findViewById(R.id.searchEdit)).setText("");

		// filter: only the checked sub-type
		Gallery gallery = (Gallery) items.findViewById(R.id.filterOrSortGallery);
		items.findViewById(R.id.filterButton).performClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());
		// Gallery position 0 means all sub-types, so a sub-type sits one past its index in
		// siteTypes; clicking position 0 below restores all 11.
		int snack = 1 + CGData.getCGSGData(data, "restaurant").siteTypes.indexOf("小吃");
		gallery.performItemClick(null, snack, snack);
		assertEquals(2, shown(siteList).size());
		for (SGItem item : shown(siteList)) {
			assertEquals("小吃", item.siteType);
		}
		gallery.performItemClick(null, 0, 0);
		assertEquals(11, shown(siteList).size());

		// every sort order; the region order groups the list by region, an item without one first
		all.get(0).region = "";
		// After the sort button, the same gallery offers the sort orders.
		items.findViewById(R.id.sortButton).performClick();
		// Orders 0 to 5 are name ascending, grade descending, distance ascending, grouping by
		// region, price ascending and price descending; the comparator below encodes the five flat
		// ones.
		for (int order = 0; order < 6; order++) {
			gallery.performItemClick(null, order, order);
			if (order == 3) {
				// Order 3 switches to an expandable list with one group per distinct region, the
				// emptied region counting as a group of its own.
				ExpandableListView grouped = (ExpandableListView) items.findViewById(R.id.siteExpandableList);
				assertEquals(View.VISIBLE, grouped.getVisibility());
				HashSet<String> regions = new HashSet<String>();
				for (SGItem item : all) {
					regions.add(item.region);
				}
				assertEquals(regions.size(), grouped.getExpandableListAdapter().getGroupCount());
				continue;
			}
			List<SGItem> sorted = shown(siteList);
			for (int i = 1; i < sorted.size(); i++) {
				SGItem p = sorted.get(i - 1), q = sorted.get(i);
				// c compares neighbours in the expected direction, so c <= 0 also accepts ties.
				int c = order == 0 ? p.name.compareTo(q.name) : order == 1 ? Float.compare(q.commentGrade, p.commentGrade)
						: order == 2 ? Double.compare(p.distance, q.distance) : order == 4 ? Float.compare(p.price, q.price)
								: Float.compare(q.price, p.price);
				assertTrue(c <= 0);
			}
		}

		// mark two items not yet in the plan, then Finish on both screens adds them to lunch
		List<SGItem> marked = new ArrayList<SGItem>();
		// Scans the list in its last order (price high to low) and clicks the first two entries
		// that no day of the plan holds yet; each click marks its entry.
		for (int i = 0; marked.size() < 2; i++) {
			SGItem item = shown(siteList).get(i);
			boolean planned = false;
			for (CGPlanDay d : plan.cgPlanDayList) {
				planned |= d.sgItemList.contains(item);
			}
			if (!planned) {
				siteList.performItemClick(null, i, i);
				marked.add(item);
			}
		}
		// Finish on the item screen only closes it: the lunch count taken after it still lacks the
		// marks, and they arrive with the type screen's Finish.
		items.findViewById(R.id.finishButton).performClick();
		assertTrue(items.isFinishing());
		int before = planDay.cgPlanSectionList.get(1).cgPlanItemList.size();
		types.findViewById(R.id.finishButton).performClick();
		assertTrue(types.isFinishing());
		List<CGPlanItem> lunchItems = planDay.cgPlanSectionList.get(1).cgPlanItemList;
		assertEquals(before + 2, lunchItems.size());
		// The marked items are appended after the existing lunch items in the order they were
		// marked, each taking its site's name.
		assertEquals(marked.get(0), lunchItems.get(before).sgItem);
		assertEquals(marked.get(1), lunchItems.get(before + 1).sgItem);
		assertEquals(marked.get(1).name, lunchItems.get(before + 1).name);

		// Pausing and resuming the day screen rebinds its list; the first new item is at the lunch
		// header row, plus the old lunch items, plus one.
		day.pause().resume();
		idle();
		assertEquals(marked.get(0).name, text(row(a, lunch + before + 1), R.id.plan_day_item_content_name));
	}
}
