/*
 * Builds, saves and removes the user's travel plans, keeping the plan list in CG_PLAN_DATA and the
 * plan files under CG_PLAN_MY_PATH in step. Each plan's file name ends in the plan's creation time
 * in milliseconds, and deletePlanFiles finds a plan's files by that suffix alone. addCGPlan and
 * resetCGPlan fill a plan's days through generateCGPlanDays, which reads candidate items from the
 * city database, and then write the file through createCGPlanXml. modifyCGPlan only rewrites the
 * file, and deleteCGPlan removes the plan from both the list and the folder.
 */
package com.tc.cg;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlayType;
import com.tc.cg.CGData.CGSGData;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.tc.sg.SGUtil;
import com.touchchina.cityguide.R;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CGUtil {

	/** The kinds of items each of a day's five sections gets: morning, lunch, afternoon, dinner, evening. */
	private static final String[][] SECTION_TYPES = { { "site" }, { "restaurant" }, { "site", "shopping" },
			{ "restaurant" }, { "fun", "hotel" } };

	/** A new plan, generated from the city data and saved; it goes to place index of the list. */
	public static void addCGPlan(Context context, CGData cgData, int index, float days, int leave, int arrive,
			int interest, String enddate, String begindate, String name) {
		CGPlan plan = new CGPlan();
		plan.name = name.trim();
		// The name is trimmed first, so a name of only spaces also counts as empty.
		if (plan.name.length() == 0) {
			// no name given: the interest type's name, numbered if that is taken
			for (CGPlayType type : cgData.CG_PLAN_DATA.INTEREST_TYPE_ARRAY) {
				// If several types share the id, the last one wins. If none matches, the name
				// stays empty and gets a number only when another plan already has an empty name.
				if (type.id == interest) {
					plan.name = type.name;
				}
			}
			String base = plan.name;
			// A planIndex of -1 checks against every plan, because the new plan is not in the list
			// yet. With Food and Food2 both taken, the loop tries Food2 and then settles on Food3.
			for (int i = 2; !planNameVerify(context, cgData, -1, plan.name); i++) {
				plan.name = base + i;
			}
		}
		plan.begindate = begindate;
		plan.enddate = enddate;
		plan.days = days;
		plan.arrive = arrive;
		plan.leave = leave;
		plan.interest = interest;
		plan.opened = false;
		// This time is the key in the file name, so it must not change while the plan lives, or
		// deletePlanFiles can no longer find the plan's files.
		plan.currentTimeMillis = System.currentTimeMillis();
		generateCGPlanDays(context, cgData, plan);
		// index must lie between 0 and the list size, as List.add requires.
		cgData.CG_PLAN_DATA.CG_PLAN_LIST.add(index, plan);
		createCGPlanXml(context, cgData, plan);
	}

	/** Generates the plan's days again for its (changed) type, dates and length, and saves it. */
	public static void resetCGPlan(Context context, CGData cgData, int planIndex) {
		CGPlan plan = cgData.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex);
		// Old files go first because the interest in the name may have changed. Deleting after
		// writing would also remove the new file, which ends in the same time suffix.
		deletePlanFiles(cgData, plan);
		generateCGPlanDays(context, cgData, plan);
		createCGPlanXml(context, cgData, plan);
	}

	public static void modifyCGPlan(Context context, CGData cgData, int planIndex) {
		// Rewrites the file from the plan as it stands, without generating its days again.
		createCGPlanXml(context, cgData, cgData.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex));
	}

	public static void modifyCGPlan(Context context, CGData cgData, CGPlan plan) {
		createCGPlanXml(context, cgData, plan);
	}

	public static void deleteCGPlan(CGData cgData, int planIndex) {
		// remove returns the removed plan, and its time suffix selects the files to delete.
		deletePlanFiles(cgData, cgData.CG_PLAN_DATA.CG_PLAN_LIST.remove(planIndex));
	}

	/** Saves the plan to CG_PLAN_MY_PATH + interest + "_" + currentTimeMillis + ".xml". */
	public static void createCGPlanXml(Context context, CGData cgData, CGPlan plan) {
		plan.checkCGPlanDayList(cgData, context);
		try {
			FileOutputStream out = new FileOutputStream(cgData.CG_PLAN_MY_PATH + plan.interest + "_"
					+ plan.currentTimeMillis + ".xml");
			try {
				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(out, "UTF-8");
				xml.startDocument("UTF-8", true);
				xml.startTag(null, "plan");
				xml.attribute(null, "name", plan.name);
				xml.attribute(null, "begindate", plan.begindate);
				xml.attribute(null, "enddate", plan.enddate);
				xml.attribute(null, "days", String.valueOf(plan.days));
				xml.attribute(null, "arrive", String.valueOf(plan.arrive));
				xml.attribute(null, "leave", String.valueOf(plan.leave));
				xml.attribute(null, "interest", String.valueOf(plan.interest));
				xml.attribute(null, "opened", String.valueOf(plan.opened));
				xml.attribute(null, "currentTimeMillis", String.valueOf(plan.currentTimeMillis));
				for (CGPlanDay day : plan.cgPlanDayList) {
					xml.startTag(null, "day");
					xml.attribute(null, "no", String.valueOf(day.noDay));
					for (CGPlanSection section : day.cgPlanSectionList) {
						xml.startTag(null, "section");
						for (CGPlanItem item : section.cgPlanItemList) {
							xml.startTag(null, "item");
							xml.attribute(null, "type", String.valueOf(item.type));
							xml.attribute(null, "id", String.valueOf(item.id));
							xml.attribute(null, "name", item.name == null ? "" : item.name);
							xml.attribute(null, "times", item.times == null ? "" : item.times);
							// Every item must have sgItem set, because its coordinates are read
							// from it; generateCGPlanDays sets it on each item it makes.
							xml.attribute(null, "lat", String.valueOf(item.sgItem.lat));
							xml.attribute(null, "lon", String.valueOf(item.sgItem.lon));
							xml.attribute(null, "order", String.valueOf(item.order));
							xml.attribute(null, "interest", item.interest == null ? "" : item.interest);
							xml.endTag(null, "item");
						}
						xml.endTag(null, "section");
					}
					xml.endTag(null, "day");
				}
				xml.endTag(null, "plan");
				xml.endDocument();
			} finally {
				// Closing in finally frees the file even when serialization throws.
				out.close();
			}
		} catch (IOException e) {
			// A failed write is only printed: the caller gets no sign of it, and the in-memory
			// plan stays as it is.
			e.printStackTrace();
		}
	}

	/** false when another plan than planIndex already has this name. */
	public static boolean planNameVerify(Context context, CGData cgData, int planIndex, String name) {
		List<CGPlan> plans = cgData.CG_PLAN_DATA.CG_PLAN_LIST;
		for (int i = 0; i < plans.size(); i++) {
			// Both sides are trimmed, so "Trip " and "Trip" count as the same name.
			if (i != planIndex && plans.get(i).name.trim().equals(name.trim())) {
				return false;
			}
		}
		return true;
	}

	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		return a.compareTo(b);
	}

	public static void showExitDialog(final Activity activity) {
		SGUtil.showExitDialog(activity);
	}

	/** The plan file and the plan check's answer beside it, whatever the plan's type was. */
	private static void deletePlanFiles(CGData cgData, CGPlan plan) {
		File[] files = new File(cgData.CG_PLAN_MY_PATH).listFiles();
		// listFiles gives null when the folder is missing or can't be read, and then nothing is
		// deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.endsWith("_" + plan.currentTimeMillis + ".xml") || name.endsWith("_" + plan.currentTimeMillis)) {
				files[i].delete();
			}
		}
	}

	/**
	 * Fills the plan's (int)(days + 0.5) days with the city's items, those of the plan's interest
	 * type first, best rated first, each item once (the hotel every night). The first day starts
	 * in the afternoon when arriving pm; the last ends after lunch when leaving am or for half a day.
	 */
	private static void generateCGPlanDays(Context context, CGData cgData, CGPlan plan) {
		// Half days round up: 2.5 gives 3 days, 2.4 gives 2, and anything below 0.5 gives no day
		// at all.
		int count = (int) (plan.days + 0.5F);
		SQLiteDatabase db = CGSGData.openDatabase(context, cgData);
		Map<String, List<SGItem>> pools = new HashMap<String, List<SGItem>>();
		for (int i = 1; i < CGData.SG_TYPES.length; i++) {
			// Each query puts items first whose interests column holds the interest id between
			// commas, then sorts by higher comment grade, with id breaking ties.
			pools.put(CGData.SG_TYPES[i], CGSGData.readItems(db, "type = ?",
					"interests LIKE ? DESC, comment_grade DESC, id", new String[] { CGData.SG_TYPES[i], "%," + plan.interest + ",%" }));
		}
		// The hotel pool is never drained, so every night gets its first, best-ranked hotel.
		List<SGItem> hotels = pools.get("hotel");
		// Clearing the list lets a reset replace the old days instead of adding to them.
		plan.cgPlanDayList.clear();
		for (int d = 1; d <= count; d++) {
			CGPlanDay day = new CGPlanDay(d);
			day.setDefaultCGPlanSectionList();
			int first = d == 1 && plan.arrive == 1 ? 2 : 0;
			// With days 2.5 and count 3, days < count, so day 3 ends after lunch (section 1). With
			// days 3 and leave 1, day 3 runs through the evening (section 4). With count 1, arrive
			// 1 and leave 0, first (2) is past last (1), so the only day gets no items.
			int last = d == count && (plan.leave == 0 || plan.days < count) ? 1 : 4;
			for (int s = first; s <= last; s++) {
				List<CGPlanItem> items = day.cgPlanSectionList.get(s).cgPlanItemList;
				for (String type : SECTION_TYPES[s]) {
					List<SGItem> pool = pools.get(type);
					if (pool.isEmpty() || (pool == hotels && d == count)) {
						continue;
					}
					// Any other pool loses the item it gives, so no item appears twice in the
					// plan.
					SGItem sgItem = pool == hotels ? hotels.get(0) : pool.remove(0);
					// type is the kind's index in SG_TYPES, and order is the item's position in
					// its section. For example, in the afternoon the site gets 0 and the shopping
					// item 1 when both pools have items.
					CGPlanItem item = new CGPlanItem(d, "", java.util.Arrays.asList(CGData.SG_TYPES).indexOf(type),
							sgItem.id, items.size(), String.valueOf(plan.interest));
					// This needs the open database, so it has to run before closeDatabase below.
					item.setTimesAndName(db);
					item.sgItem = sgItem;
					items.add(item);
				}
			}
			plan.cgPlanDayList.add(day);
		}
		CGSGData.closeDatabase();
	}
}
