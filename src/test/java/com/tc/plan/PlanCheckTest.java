/*
 * Drives the day screen's Check button against a local HTTP server on a fixed port. It asserts how
 * a reported problem lands on a plan item, on its row, in the day's tip and on the plan overview.
 * setUp points the plan.check.url property at that server and makes AsyncTask work run inline, so
 * once a click and idle() return, the answer has already arrived; tearDown undoes both. drag() and
 * tip() wrap the edit-mode gesture and the tip text that the test reads between checks.
 */
package com.tc.plan;

import static com.tc.plan.PlanDayTest.idle;
import static com.tc.plan.PlanDayTest.list;
import static com.tc.plan.PlanDayTest.row;
import static com.tc.plan.PlanDayTest.text;
import static com.tc.plan.PlanDayTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGUtil;
import com.tc.stub.StandInServer;
import com.touchchina.cityguide.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.BindException;

/** Check sends the plan to the plan-check service (the stand-in) and marks its items. */
@RunWith(RobolectricTestRunner.class)
public class PlanCheckTest {

	@Before
	public void setUp() throws Exception {
		System.setProperty("plan.check.url", "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/plansvcs/check");
		// With every AsyncTask run on the calling thread, the check's network round trip finishes
		// inside performClick, before the assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		startServer();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
		// Clearing the property keeps later tests in the same JVM from being sent to a server that
		// is no longer running.
		System.clearProperty("plan.check.url");
	}

	/** The port may be held for a moment by another test run. */
	static void startServer() throws Exception {
		// Up to 21 attempts (i from 0 to 20), half a second apart, so about ten seconds in all;
		// the 21st BindException is rethrown.
		for (int i = 0;; i++) {
			try {
				StandInServer.start(StandInServer.DEFAULT_PORT);
				return;
			} catch (BindException e) {
				if (i == 20) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** In edit mode, drags row from by its handle onto row to, then leaves edit mode (which saves). */
	static void drag(PlanDayActivity a, int from, int to) {
		a.findViewById(R.id.editLayout).performClick();
		idle();
		DragListView list = list(a);
		View v = list.getChildAt(from);
		// x aims at the horizontal centre of the drag handle, taking the handle to end at the
		// row's right edge; a touch there starts a drag rather than a row click.
		float x = v.getWidth() - v.findViewById(R.id.draglistview_indicator).getWidth() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, v.getTop() + v.getHeight() / 2f);
		// Landing two pixels below the target row's top drops onto that row; on a section header
		// the item becomes that section's first item, as the assertions after each drag() show.
		touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(to).getTop() + 2);
		touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(to).getTop() + 2);
		a.findViewById(R.id.backButton).performClick();
		idle();
	}

	static String tip(PlanDayActivity a) {
		return text(a.findViewById(android.R.id.content), R.id.tip);
	}

	@Test
	public void checkMarksAnItemInAClosedSectionAndClearsItOnceMoved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		CGData data = CGData.getCGData(app);
		// one day, leaving in the morning: a site (open 08:30-17:00) in the morning, a restaurant for lunch
		CGUtil.addCGPlan(app, data, 0, 1, 0, 0, 2, "", "", "一日");
		CGPlan plan = data.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
		CGPlanDay day = plan.cgPlanDayList.get(0);
		CGPlanItem site = day.cgPlanSectionList.get(0).cgPlanItemList.get(0);
		// The extras count from one: no_plan 1 and no_day 1 open the first plan's first day, which
		// is index 0 in the lists read above.
		PlanDayActivity a = Robolectric.buildActivity(PlanDayActivity.class,
				new Intent(app, PlanDayActivity.class).putExtra("no_plan", 1).putExtra("no_day", 1)).setup().get();
		idle();
		// The tip's count text for one problem is error_1, then the number 1, then error_2.
		String oneProblem = a.getString(R.string.plan_error_1) + 1 + a.getString(R.string.plan_error_2);

		// rows: 0 morning, 1 the site, 2 lunch, 3 restaurant, 4 afternoon, 5 dinner, 6 evening
		drag(a, 1, 6);
		// Dropped on the evening header (row 6), the site becomes the first item of section 4.
		assertEquals(site, day.cgPlanSectionList.get(4).cgPlanItemList.get(0));
		a.findViewById(R.id.checkLayout).performClick();
		idle();
		// The item keeps the service's text with a colon and a count; the row shows only the part
		// before the colon.
		assertEquals("此时段未开放:1", site.errorDescription);
		View row = row(a, 6);
		assertEquals(View.VISIBLE, row.findViewById(R.id.plan_day_item_content_problem).getVisibility());
		assertEquals("此时段未开放", text(row, R.id.plan_day_item_content_problem));
		assertEquals(a.getString(R.string.plan_error_0) + oneProblem, tip(a));

		// the plan view counts the day's problem
		PlanViewActivity view = Robolectric.buildActivity(PlanViewActivity.class,
				new Intent(app, PlanViewActivity.class).putExtra("PLAN_INDEX", 0)).setup().get();
		ListView days = (ListView) view.findViewById(R.id.planview_list);
		assertEquals(oneProblem, text(days.getAdapter().getView(0, null, days), R.id.planview_item_content_problem));

		// with the server down, Check leaves the plan as it was
		StandInServer.stop();
		a.findViewById(R.id.checkLayout).performClick();
		idle();
		// A failed request changes neither the item's place, nor its description, nor the tip.
		assertEquals(site, day.cgPlanSectionList.get(4).cgPlanItemList.get(0));
		assertEquals("此时段未开放:1", site.errorDescription);
		assertEquals(a.getString(R.string.plan_error_0) + oneProblem, tip(a));

		// moved to the afternoon (rows: 3 afternoon, 6 the site), the next check clears it
		startServer();
		// After the first drag the rows are 0 morning, 1 lunch, 2 restaurant, 3 afternoon, 4
		// dinner, 5 evening and 6 the site. Dropping row 6 on the afternoon header puts the site
		// first in section 2, where it then shows as row 4.
		drag(a, 6, 3);
		assertEquals(site, day.cgPlanSectionList.get(2).cgPlanItemList.get(0));
		a.findViewById(R.id.checkLayout).performClick();
		idle();
		// A check without problems sets the description back to null, hides the row's problem text
		// and shows error_5 as the tip.
		assertNull(site.errorDescription);
		assertEquals(0, new File(data.CG_PLAN_MY_PATH + plan.interest + "_" + plan.currentTimeMillis).length());
		assertEquals(View.GONE, row(a, 4).findViewById(R.id.plan_day_item_content_problem).getVisibility());
		assertEquals(a.getString(R.string.plan_error_5), tip(a));
	}
}
