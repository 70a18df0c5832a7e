/*
 * Covers the plan list, which is the app's start screen, from an empty list through creating,
 * opening and deleting a plan and then exiting. It also holds the helpers that PlanCreateTest
 * imports. launch() starts the list as the launcher would, and next() follows the intent the last
 * screen started. The dialog helpers fill the date, length and name forms, while files() and
 * restart() let tests compare what was saved. idle() here runs only tasks already due on the main
 * looper.
 */
package com.tc.plan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.touchchina.cityguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlanListTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's start: the package's launcher activity, as Android resolves it. */
	static ActivityController<CityGuidePlanActivity> launch() {
		// Resolving the launcher intent also checks the manifest: the assertion fails if another
		// activity is the launcher.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(CityGuidePlanActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume and makes the activity visible, so its views are
		// laid out.
		return Robolectric.buildActivity(CityGuidePlanActivity.class, intent).setup();
	}

	/** A restart of the app: the city data is built again from storage. */
	static void restart() throws Exception {
		// Only the static cgData field is cleared; screens already open keep their old CGData, so
		// tests call launch() again afterwards.
		Field f = CGData.class.getDeclaredField("cgData");
		f.setAccessible(true);
		f.set(null, null);
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Each call consumes the next started intent, so calls must follow the order in which the
		// screens were started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String alertTitle() {
		// If the title is null, String.valueOf gives "null" instead of throwing, so the assertion
		// reports a mismatch.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void confirm() {
		// Idling after the positive button lets anything it posted run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks a date and half-day in the start (startlayout) or end (endlayout) dialog. */
	static void pickDate(Activity a, int layout, int y, int m, int d, boolean pm) {
		a.findViewById(layout).performClick();
		// The layout click opens this dialog; m counts months from 1 and goes to DatePicker as m -
		// 1, since DatePicker starts at 0, so 5 becomes 4.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(y, m - 1, d);
		((RadioButton) dialog.findViewById(pm ? R.id.pmRadioButton : R.id.amRadioButton)).setChecked(true);
		dialog.findViewById(R.id.okButton).performClick();
		idle();
	}

	/** Picks entry index of the length list (select_dialog_items). */
	static void pickLength(Activity a, int index) {
		a.findViewById(R.id.datelong).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking the entry selects it, and confirm() then presses the positive button.
		dialog.getListView().performItemClick(null, index, index);
		confirm();
	}

	static void setName(Activity a, String name) {
		((EditText) a.findViewById(R.id.cg_plan_name)).setText(name);
	}

	static String[] files(CGData data) {
		// File.list returns null when the directory is missing, so the plan directory must exist;
		// sorting makes two listings comparable whatever order they come in.
		String[] names = new File(data.CG_PLAN_MY_PATH).list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void listStartsEmptyShowsNewPlanDeletesItAndAsksOnExit() throws Exception {
		ActivityController<CityGuidePlanActivity> c = launch();
		CityGuidePlanActivity a = c.get();
		assertEquals("示例市", a.CG_DATA.CG_NAME);
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_layout).getVisibility());
		// With no plans, the empty layout shows and the list layout is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.content_list_layout).getVisibility());

		a.findViewById(R.id.creat_plan_button).performClick();
		CityGuideCreatePlanActivity create = next(a, CityGuideCreatePlanActivity.class);
		setName(create, "四日游");
		// Only a name is given; the date text below shows that the default is four days starting
		// today.
		create.findViewById(R.id.creat_plan_button).performClick();
		assertTrue(create.isFinishing());
		c.pause().resume();

		ListView list = (ListView) a.findViewById(R.id.plans_listview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_list_layout).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		View v = row(list, 0);
		assertEquals("四日游", text(v, R.id.plan_name));
		// Today to today plus three days (3 × 86,400,000 ms), both formatted yyyy/MM/dd.
		assertEquals(f.format(new Date()) + "-" + f.format(new Date(System.currentTimeMillis() + 3 * 86400000L)), text(v, R.id.plan_date));
		assertEquals(View.VISIBLE, v.findViewById(R.id.new_title_image).getVisibility());
		CGPlan plan = a.CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(0);
		assertEquals(4, plan.cgPlanDayList.size());
		assertEquals(1, files(a.CG_DATA).length);

		// opening it clears the badge
		list.performItemClick(v, 0, 0);
		// A row click starts PlanViewActivity; a freshly bound row then no longer shows the badge.
		assertEquals(PlanViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.new_title_image).getVisibility());

		// edit mode outlives the screen: a new one shows the finish button
		a.findViewById(R.id.edit_plan_button).performClick();
		// A second instance opened after edit mode was turned on starts in edit mode, so that
		// state is kept outside the screen.
		CityGuidePlanActivity again = launch().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.edit_complete_button).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.edit_plan_button).getVisibility());

		list = (ListView) again.findViewById(R.id.plans_listview);
		v = row(list, 0);
		assertEquals(View.VISIBLE, v.findViewById(R.id.delete_plan_imageview).getVisibility());
		v.findViewById(R.id.delete_plan_imageview).performClick();
		confirm();
		// Deleting the last plan removes it from the list and its file from disk, shows the empty
		// layout and ends edit mode.
		assertEquals(0, again.CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.size());
		assertEquals(0, files(again.CG_DATA).length);
		assertEquals(View.VISIBLE, again.findViewById(R.id.content_layout).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.edit_complete_button).getVisibility());

		again.onBackPressed();
		// Back shows a dialog; its okButton finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		assertTrue(again.isFinishing());
	}
}
