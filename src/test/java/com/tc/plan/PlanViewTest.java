/*
 * One Robolectric test covers a plan's day view from start to end. It creates a three-day plan in
 * the list activity's data, opens it, and checks each day row's date, item names and album
 * bitmaps. In edit mode it then adds a day, deletes one, drags the first day onto the last row and
 * saves. Finally it restarts and compares each day's item ids with a snapshot taken before any
 * edits. Launching, rows, dialogs and restarts go through helpers imported from PlanListTest; ids
 * comes from PlanCreateTest.
 */
package com.tc.plan;

import static com.tc.plan.PlanCreateTest.ids;
import static com.tc.plan.PlanListTest.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanViewTest {

	/**
	 * Sends one MotionEvent with equal down and event times at view-relative coordinates; a drag
	 * is made from a DOWN and an UP alone.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void viewListsDaysAndEditAddsDeletesReordersAndSaves() throws Exception {
		org.robolectric.android.controller.ActivityController<CityGuidePlanActivity> c = launch();
		CityGuidePlanActivity a = c.get();
		CGData data = a.CG_DATA;
		CGUtil.addCGPlan(app(), data, 0, 3, 1, 0, 1, "2030_05_03", "2030_05_01", "三日");
		CGPlan plan = data.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
		// Snapshot of each day's item ids, taken before editing, to check the saved order against
		// at the end.
		List<List<Integer>> days = ids(plan);
		// Cycles the list activity after the plan was written straight into its data, before its
		// list is read.
		c.pause().resume();
		ListView plans = (ListView) a.findViewById(R.id.plans_listview);
		plans.performItemClick(row(plans, 0), 0, 0);
		PlanViewActivity view = next(a, PlanViewActivity.class);

		DragListView list = (DragListView) view.findViewById(R.id.planview_list);
		assertEquals(3, list.getAdapter().getCount());
		View day = row(list, 0);
		assertTrue(text(day, R.id.planview_item_content_date).startsWith("第一天"));
		assertTrue(text(day, R.id.planview_item_content_names).startsWith(plan.cgPlanDayList.get(0).sgItemList.get(0).name + "、"));
		for (int i = 0; i < 3; i++) {
			// Each day row holds album views named planview_item_album_0 to _2, found by name;
			// each must show a real bitmap.
			assertNotNull(((BitmapDrawable) ((ImageView) day.findViewById(view.getResources().getIdentifier(
					"planview_item_album_" + i, "id", view.getPackageName()))).getDrawable()).getBitmap());
		}

		view.findViewById(R.id.planview_right_btn).performClick();
		// Choosing the dialog's first entry puts the list into edit mode, as the next line checks.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertTrue(list.isEditing());
		view.findViewById(R.id.planview_left_btn).performClick();
		idle();
		// In edit mode the left button adds a day, taking 3 days to 4.
		assertEquals(4, plan.cgPlanDayList.size());
		list.getChildAt(1).findViewById(R.id.planview_item_delete).performClick();
		confirm();
		assertEquals(3, plan.cgPlanDayList.size());

		// drag the first day by its handle onto the last row
		View from = list.getChildAt(0);
		View handle = from.findViewById(R.id.draglistview_indicator);
		// The drag is started on the handle's horizontal centre, within the row's height.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, from.getTop() + from.getHeight() / 2f);
		// Releases 2 px below the top of the third visible row, which drops the dragged day on the
		// last position.
		touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 2);
		view.findViewById(R.id.planview_right_btn).performClick();
		assertFalse(list.isEditing());

		restart();
		plan = launch().get().CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
		// Traced: after the add the days are [d0, d1, d2, new]; deleting row 1 leaves [d0, d2,
		// new]; moving the first to the end gives [d2, new, d0]. The new day has no items.
		assertEquals(Arrays.asList(days.get(2), new ArrayList<Integer>(), days.get(0)), ids(plan));
		// The moved day is renumbered to its new position, the third.
		assertEquals(3, plan.cgPlanDayList.get(2).noDay);
	}
}
