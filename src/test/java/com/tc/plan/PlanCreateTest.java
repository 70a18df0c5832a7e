/*
 * Walks the create-plan screen through new plans made by dates or by length, through rejected
 * input and through edits to an existing plan. It then checks the generated sections, the list
 * rows and what is read back after restart(). The screen helpers come from PlanListTest: launch()
 * and next() open screens, setName, pickDate and pickLength fill the form, and files() lists the
 * saved plan files. ids() flattens a plan into per-day id lists, so generated order can be
 * compared across a restart.
 */
package com.tc.plan;

import static com.tc.plan.PlanListTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanCreateTest {

	/**
	 * Item count of one section; sections 0 to 4 are morning, lunch, afternoon, dinner and
	 * evening, in the order the day screen lists them.
	 */
	static int items(CGPlanDay day, int section) {
		return day.cgPlanSectionList.get(section).cgPlanItemList.size();
	}

	/** Each day's item ids, in order. */
	static List<List<Integer>> ids(CGPlan plan) {
		List<List<Integer>> days = new ArrayList<List<Integer>>();
		for (CGPlanDay day : plan.cgPlanDayList) {
			List<Integer> ids = new ArrayList<Integer>();
			for (CGPlanItem item : day.cgPlanSectionList.get(0).cgPlanItemList) ids.add(item.id);
			// Section 0 and then 1 to 4 gives all five sections in order; a day with fewer than
			// five sections throws IndexOutOfBoundsException here.
			for (int s = 1; s < 5; s++) for (CGPlanItem item : day.cgPlanSectionList.get(s).cgPlanItemList) ids.add(item.id);
			days.add(ids);
		}
		return days;
	}

	static CityGuideCreatePlanActivity change(int index) {
		// The tests pass -1 when making a new plan and a list index when editing the plan at that
		// index of CG_PLAN_LIST.
		Intent intent = new Intent(app(), CityGuideCreatePlanActivity.class).putExtra("PLAN_INDEX", index);
		return Robolectric.buildActivity(CityGuideCreatePlanActivity.class, intent).setup().get();
	}

	@Test
	public void createByDatesAndByLengthGeneratesListsAndSurvivesRestart() throws Exception {
		ActivityController<CityGuidePlanActivity> c = launch();
		CityGuidePlanActivity a = c.get();
		// The first plan starts from creat_plan_button and the second from creat_plan_image.
		a.findViewById(R.id.creat_plan_button).performClick();
		CityGuideCreatePlanActivity create = next(a, CityGuideCreatePlanActivity.class);
		setName(create, "三日游");
		// Starting in the afternoon of one day and ending in the morning two days later gives
		// three plan days.
		pickDate(create, R.id.startlayout, 2030, 5, 1, true);
		pickDate(create, R.id.endlayout, 2030, 5, 3, false);
		create.findViewById(R.id.creat_plan_button).performClick();

		a.findViewById(R.id.creat_plan_image).performClick();
		create = next(a, CityGuideCreatePlanActivity.class);
		create.findViewById(R.id.ziran).performClick();
		// Length entry 4 is listed as 2.5 days; it yields three plan days and no begin date.
		pickLength(create, 4);
		create.findViewById(R.id.creat_plan_button).performClick();
		// Pausing and resuming the list screen makes it rebind to the plans just created.
		c.pause().resume();

		ListView list = (ListView) a.findViewById(R.id.plans_listview);
		// The newest plan comes first: the length plan, created second, is row 0 and list index 0.
		assertEquals("自然游", text(row(list, 0), R.id.plan_name));
		assertEquals("2.5天", text(row(list, 0), R.id.plan_date));
		assertEquals("三日游", text(row(list, 1), R.id.plan_name));
		assertEquals("2030/05/01-2030/05/03", text(row(list, 1), R.id.plan_date));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.new_title_image).getVisibility());

		// arriving pm: the first day starts in the afternoon; leaving am: the last ends with lunch
		CGPlan dates = a.CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(1);
		// Arriving in the afternoon leaves the first day's morning and lunch sections empty;
		// leaving in the morning empties the last day from the afternoon on.
		assertEquals(3, dates.cgPlanDayList.size());
		CGPlanDay first = dates.cgPlanDayList.get(0), last = dates.cgPlanDayList.get(2);
		assertEquals(0, items(first, 0) + items(first, 1));
		assertTrue(items(first, 2) > 0 && items(first, 3) > 0 && items(first, 4) > 0);
		assertTrue(items(last, 0) > 0 && items(last, 1) > 0);
		assertEquals(0, items(last, 2) + items(last, 3) + items(last, 4));
		assertEquals("08:30-17:00", first.cgPlanSectionList.get(2).cgPlanItemList.get(0).times);
		// half a day: the last of three days ends with lunch; a nature plan starts with nature sites
		CGPlan length = a.CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
		assertEquals("", length.begindate);
		assertEquals(3, length.cgPlanDayList.size());
		// Interest 4 is the type chosen with the ziran button.
		assertEquals(4, length.interest);
		assertEquals(0, items(length.cgPlanDayList.get(2), 4));
		assertEquals("北山古城墙", length.cgPlanDayList.get(0).sgItemList.get(0).name);

		List<List<Integer>> before = ids(dates);
		// restart() followed by launch() rebuilds CGData from storage, so the assertions below
		// check what was written, not the objects in memory.
		restart();
		CGData data = launch().get().CG_DATA;
		assertEquals(2, data.CG_PLAN_DATA.CG_PLAN_LIST.size());
		assertEquals("三日游", data.CG_PLAN_DATA.CG_PLAN_LIST.get(1).name);
		assertEquals(1, data.CG_PLAN_DATA.CG_PLAN_LIST.get(1).arrive);
		// The same ids appear in the same order for each day, so saving and loading keep the
		// generated order.
		assertEquals(before, ids(data.CG_PLAN_DATA.CG_PLAN_LIST.get(1)));
	}

	@Test
	public void badNameReversedDatesAndDuplicateNameSaveNothing() throws Exception {
		CGData data = launch().get().CG_DATA;
		CGUtil.addCGPlan(app(), data, 0, 2, 1, 0, 1, "", "", "甲");
		CGUtil.addCGPlan(app(), data, 0, 2, 1, 0, 1, "", "", "乙");
		// A sorted snapshot of the plan directory, used at the end to show that no file was
		// written, renamed or deleted.
		String[] files = files(data);

		CityGuideCreatePlanActivity create = change(-1);
		// A name with symbols is refused with an alert titled plan_name_error.
		setName(create, "丙@#");
		create.findViewById(R.id.creat_plan_button).performClick();
		assertEquals(create.getString(R.string.plan_name_error), alertTitle());

		create = change(-1);
		setName(create, "丙");
		pickDate(create, R.id.startlayout, 2030, 5, 3, false);
		// An end before the start shows error_begin_end_date as soon as it is picked; creating
		// anyway shows error_date and the screen stays open.
		pickDate(create, R.id.endlayout, 2030, 5, 1, true);
		assertEquals(create.getString(R.string.error_begin_end_date), message());
		create.findViewById(R.id.creat_plan_button).performClick();
		assertEquals(create.getString(R.string.error_date), message());
		assertFalse(create.isFinishing());

		create = change(0);
		// Once its spaces are trimmed, the padded name equals the other plan's name, so it counts
		// as a duplicate.
		setName(create, " 甲 ");
		create.findViewById(R.id.complete_button).performClick();
		assertEquals(create.getString(R.string.cg_plan_name_repeate), alertTitle());

		assertEquals(2, data.CG_PLAN_DATA.CG_PLAN_LIST.size());
		// Index 0 is still the plan added later, under its old name.
		assertEquals("乙", data.CG_PLAN_DATA.CG_PLAN_LIST.get(0).name);
		assertArrayEquals(files, files(data));
	}

	@Test
	public void changingTypeOrLengthRegeneratesRenamingOrDatesUpdate() throws Exception {
		CGData data = launch().get().CG_DATA;
		CGUtil.addCGPlan(app(), data, 0, 2, 1, 0, 1, "", "", "改前");
		CGPlan plan = data.CG_PLAN_DATA.CG_PLAN_LIST.get(0);

		CityGuideCreatePlanActivity create = change(0);
		create.findViewById(R.id.qinzi).performClick();
		pickLength(create, 6);
		// Regenerating after changing type and length first asks with chongxinshengcheng; nothing
		// changes until confirm().
		create.findViewById(R.id.creat_plan_again_button).performClick();
		assertEquals(create.getString(R.string.chongxinshengcheng), message());
		confirm();
		assertEquals(2, plan.interest);
		// Length entry 6 gives four days.
		assertEquals(4, plan.cgPlanDayList.size());
		for (CGPlanDay day : plan.cgPlanDayList) assertFalse(day.sgItemList.isEmpty());
		assertEquals("科技馆", plan.cgPlanDayList.get(1).sgItemList.get(0).name);
		// Plan files are named from the interest, an underscore, the creation millis and .xml.
		// With interest now 2, the only file carries the new prefix, so the file under the old
		// prefix is gone.
		assertArrayEquals(new String[] { "2_" + plan.currentTimeMillis + ".xml" }, files(data));

		List<List<Integer>> items = ids(plan);
		create = change(0);
		setName(create, "改后");
		create.findViewById(R.id.complete_button).performClick();
		create = change(0);
		pickDate(create, R.id.startlayout, 2030, 6, 1, false);
		// These dates span five calendar days; begindate is stored as year, month and day joined
		// by underscores.
		pickDate(create, R.id.endlayout, 2030, 6, 5, true);
		create.findViewById(R.id.complete_button).performClick();
		assertEquals("2030_06_01", plan.begindate);
		// the same days and half-days a week later
		create = change(0);
		// Moving both ends a week later keeps the same number of days and the same half-days.
		pickDate(create, R.id.startlayout, 2030, 6, 8, false);
		pickDate(create, R.id.endlayout, 2030, 6, 12, true);
		create.findViewById(R.id.complete_button).performClick();

		restart();
		plan = launch().get().CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
		assertEquals("改后", plan.name);
		assertEquals("2030_06_08", plan.begindate);
		assertEquals("2030_06_12", plan.enddate);
		assertEquals(5, plan.cgPlanDayList.size());
		// There are now five days, and the first four hold the same ids as before, so date changes
		// keep the existing days' items.
		assertEquals(items, ids(plan).subList(0, 4));
	}
}
