package com.tc.cg;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.touchchina.cityguide.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The city's data: its name and centre, the folder of the user's plans, the plans, the interest
 * types and the city's items. The city's items and interest types are in the sample city
 * database, built on first use from assets/cg/city.sql.
 */
public class CGData {

	/** Item kinds by their number in a plan item (CGPlanItem.type); 0 is a favourite. */
	public static final String[] SG_TYPES = { "Favorite", "site", "restaurant", "hotel", "shopping", "fun" };

	public String CG_NAME;
	public double CG_LAT;
	public double CG_LON;
	/** Folder of the plan files, ending in "/". */
	public String CG_PLAN_MY_PATH;
	public CGPlanData CG_PLAN_DATA;

	private Context context;

	private static CGData cgData;

	/**
	 * The app's city data, built once (for the running application) on first use: the city from
	 * the database, the plans from CG_PLAN_MY_PATH.
	 */
	public static synchronized CGData getCGData(Context context) {
		if (cgData == null || cgData.context != context.getApplicationContext()) {
			CGData data = new CGData();
			data.context = context.getApplicationContext();
			data.CG_PLAN_MY_PATH = new File(context.getFilesDir(), "plan").getAbsolutePath() + "/";
			new File(data.CG_PLAN_MY_PATH).mkdirs();
			data.CG_PLAN_DATA = new CGPlanData();

			SQLiteDatabase db = CGSGData.openDatabase(context, data);
			Cursor c = db.rawQuery("SELECT name, lat, lon FROM city", null);
			if (c.moveToFirst()) {
				data.CG_NAME = c.getString(0);
				data.CG_LAT = c.getDouble(1);
				data.CG_LON = c.getDouble(2);
			}
			c.close();
			c = db.rawQuery("SELECT id, name, resource_name FROM interest_type ORDER BY id", null);
			while (c.moveToNext()) {
				CGPlanData.CGPlan.CGPlayType type = new CGPlanData.CGPlan.CGPlayType();
				type.id = c.getInt(0);
				type.name = c.getString(1);
				type.resourceName = c.getString(2);
				data.CG_PLAN_DATA.INTEREST_TYPE_ARRAY.add(type);
			}
			c.close();
			File[] files = new File(data.CG_PLAN_MY_PATH).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".xml")) {
					CGPlanData.CGPlan plan = CGPlanData.CGPlan.read(db, files[i]);
					if (plan != null) {
						data.CG_PLAN_DATA.CG_PLAN_LIST.add(plan);
					}
				}
			}
			CGSGData.closeDatabase();
			// newest first, as CGUtil.addCGPlan puts a new plan at the top
			Collections.sort(data.CG_PLAN_DATA.CG_PLAN_LIST, new Comparator<CGPlanData.CGPlan>() {
				@Override
				public int compare(CGPlanData.CGPlan a, CGPlanData.CGPlan b) {
					return CGUtil.compare(b.currentTimeMillis, a.currentTimeMillis);
				}
			});
			cgData = data;
		}
		return cgData;
	}

	/**
	 * The city's items of one kind ("site", "restaurant", "hotel", "shopping", "fun"), or the
	 * favourites ("Favorite"), with their sub-types and sort orders.
	 */
	public static CGSGData getCGSGData(CGData cgData, String type) {
		CGSGData sgData = new CGSGData();
		boolean favorite = SG_TYPES[0].equals(type);
		SQLiteDatabase db = CGSGData.openDatabase(cgData.context, cgData);
		Cursor c = db.rawQuery("SELECT ch_name FROM sg_type WHERE type = ?", new String[] { type });
		if (c.moveToFirst()) {
			sgData.chName = c.getString(0);
		}
		c.close();
		if (favorite) {
			c = db.rawQuery("SELECT ch_name, type FROM sg_type WHERE type <> ? ORDER BY ord", new String[] { type });
			while (c.moveToNext()) {
				sgData.siteTypes.add(c.getString(0) + ":" + c.getString(1));
			}
			c.close();
			sgData.sgItems = CGSGData.readItems(db, "current > 0", "id", null);
		} else {
			c = db.rawQuery("SELECT DISTINCT site_type FROM sg_item WHERE type = ? ORDER BY site_type",
					new String[] { type });
			while (c.moveToNext()) {
				sgData.siteTypes.add(c.getString(0));
			}
			c.close();
			sgData.sgItems = CGSGData.readItems(db, "type = ?", "id", new String[] { type });
		}
		CGSGData.closeDatabase();
		sgData.sortTypes = Arrays.asList(cgData.context.getResources().getStringArray(
				favorite ? R.array.cg_favorite_sort_types : R.array.cg_sort_types));
		return sgData;
	}

	public static class CGPlanData {
		public List<CGPlan> CG_PLAN_LIST = new ArrayList<CGPlan>();
		public List<CGPlan.CGPlayType> INTEREST_TYPE_ARRAY = new ArrayList<CGPlan.CGPlayType>();

		public static class CGPlan {
			public String name = "";
			/** yyyy_MM_dd, or "" for a plan by length only. */
			public String begindate = "";
			public String enddate = "";
			public float days;
			/** 0 am, 1 pm. */
			public int arrive;
			public int leave;
			/** The id of its CGPlayType. */
			public int interest;
			public boolean opened;
			public long currentTimeMillis;
			public List<CGPlanDay> cgPlanDayList = new ArrayList<CGPlanDay>();

			/**
			 * Keeps the days consistent after edits: days numbered by their place, each day's items
			 * (sgItemList) in the order of its sections, each item's problem (errorDescription) from the
			 * last answer of the plan check, null when it names none.
			 */
			public void checkCGPlanDayList(CGData cgData, Context context) {
				for (int i = 0; i < cgPlanDayList.size(); i++) {
					CGPlanDay day = cgPlanDayList.get(i);
					day.noDay = i + 1;
					day.sgItemList.clear();
					for (CGPlanDay.CGPlanSection section : day.cgPlanSectionList) {
						for (CGPlanDay.CGPlanSection.CGPlanItem item : section.cgPlanItemList) {
							item.noDay = day.noDay;
							day.sgItemList.add(item.sgItem);
						}
					}
				}
				// the plan check's answer beside the plan file (PlanUtil.postMyPlan2Check), one line
				// per problem: "day section type id level text"
				Map<String, String> problems = new HashMap<String, String>();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
							cgData.CG_PLAN_MY_PATH + interest + "_" + currentTimeMillis), "UTF-8"));
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						String[] p = line.split(" ", 6);
						if (p.length == 6) {
							problems.put(p[0] + " " + p[1] + " " + p[2] + " " + p[3], p[5] + ":" + p[4]);
						}
					}
					reader.close();
				} catch (java.io.IOException e) {
					// not checked yet
				}
				for (CGPlanDay day : cgPlanDayList) {
					for (CGPlanDay.CGPlanSection section : day.cgPlanSectionList) {
						for (CGPlanDay.CGPlanSection.CGPlanItem item : section.cgPlanItemList) {
							item.errorDescription = problems.get(day.noDay + " " + day.cgPlanSectionList.indexOf(section)
									+ " " + item.type + " " + item.id);
						}
					}
				}
			}

			/** A plan from its file (written by CGUtil.createCGPlanXml), its items from the database. */
			static CGPlan read(SQLiteDatabase db, File file) {
				try {
					FileInputStream in = new FileInputStream(file);
					try {
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(in, "UTF-8");
						CGPlan plan = null;
						CGPlanDay day = null;
						CGPlanDay.CGPlanSection section = null;
						for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
							if (event != XmlPullParser.START_TAG) {
								continue;
							}
							String tag = parser.getName();
							if ("plan".equals(tag)) {
								plan = new CGPlan();
								plan.name = parser.getAttributeValue(null, "name");
								plan.begindate = parser.getAttributeValue(null, "begindate");
								plan.enddate = parser.getAttributeValue(null, "enddate");
								plan.days = Float.parseFloat(parser.getAttributeValue(null, "days"));
								plan.arrive = Integer.parseInt(parser.getAttributeValue(null, "arrive"));
								plan.leave = Integer.parseInt(parser.getAttributeValue(null, "leave"));
								plan.interest = Integer.parseInt(parser.getAttributeValue(null, "interest"));
								plan.opened = Boolean.parseBoolean(parser.getAttributeValue(null, "opened"));
								plan.currentTimeMillis = Long.parseLong(parser.getAttributeValue(null, "currentTimeMillis"));
							} else if ("day".equals(tag)) {
								day = new CGPlanDay(Integer.parseInt(parser.getAttributeValue(null, "no")));
								plan.cgPlanDayList.add(day);
							} else if ("section".equals(tag)) {
								section = new CGPlanDay.CGPlanSection();
								day.cgPlanSectionList.add(section);
							} else if ("item".equals(tag)) {
								int type = Integer.parseInt(parser.getAttributeValue(null, "type"));
								int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
								List<CGSGData.SGItem> found = CGSGData.readItems(db, "type = ? AND id = ?", "id",
										new String[] { SG_TYPES[type], String.valueOf(id) });
								if (found.isEmpty()) {
									continue;
								}
								CGPlanDay.CGPlanSection.CGPlanItem item = new CGPlanDay.CGPlanSection.CGPlanItem(day.noDay,
										parser.getAttributeValue(null, "times"), type, id,
										Integer.parseInt(parser.getAttributeValue(null, "order")),
										parser.getAttributeValue(null, "interest"));
								item.name = parser.getAttributeValue(null, "name");
								item.sgItem = found.get(0);
								section.cgPlanItemList.add(item);
								day.sgItemList.add(item.sgItem);
							}
						}
						return plan;
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			public static class CGPlayType {
				public int id;
				public String name;
				/** Drawables resourceName + "1" (chosen) and resourceName + "2". */
				public String resourceName;
			}

			public static class CGPlanDay {
				/** 1-based. */
				public int noDay;
				/** The day's items in visiting order. */
				public List<CGSGData.SGItem> sgItemList = new ArrayList<CGSGData.SGItem>();
				public List<CGPlanSection> cgPlanSectionList = new ArrayList<CGPlanSection>();

				public CGPlanDay(int noDay) {
					this.noDay = noDay;
				}

				/** Five empty sections (R.array.plan_section: morning, lunch, afternoon, dinner, evening). */
				public void setDefaultCGPlanSectionList() {
					cgPlanSectionList.clear();
					for (int i = 0; i < 5; i++) {
						cgPlanSectionList.add(new CGPlanSection());
					}
				}

				public static class CGPlanSection {
					public List<CGPlanItem> cgPlanItemList = new ArrayList<CGPlanItem>();

					public static class CGPlanItem {
						public int noDay;
						/** The item's opening times, e.g. "08:30-17:00". */
						public String times;
						/** Index in SG_TYPES. */
						public int type;
						public int id;
						/** Its place in its section when generated. */
						public int order;
						public String interest;
						public String name;
						/** null, or "text:1" (error) / "text:2" (warning). */
						public String errorDescription;
						public CGSGData.SGItem sgItem;

						public CGPlanItem(int noDay, String times, int type, int id, int order, String interest) {
							this.noDay = noDay;
							this.times = times;
							this.type = type;
							this.id = id;
							this.order = order;
							this.interest = interest;
						}

						/** Fills the opening times and the name from the city database. */
						public void setTimesAndName(SQLiteDatabase db) {
							Cursor c = db.rawQuery("SELECT open_time, name FROM sg_item WHERE type = ? AND id = ?",
									new String[] { SG_TYPES[type], String.valueOf(id) });
							if (c.moveToFirst()) {
								times = c.getString(0);
								name = c.getString(1);
							}
							c.close();
						}
					}
				}
			}
		}
	}

	public static class CGSGData {
		public String chName = "";
		public List<String> sortTypes = new ArrayList<String>();
		/** Sub-types, or "label:type" for the favourites. */
		public List<String> siteTypes = new ArrayList<String>();
		public List<SGItem> sgItems = new ArrayList<SGItem>();

		private static SQLiteDatabase database;

		public CGSGData() {
		}

		public CGSGData(CGSGData src) {
			chName = src.chName;
			sortTypes = src.sortTypes;
			siteTypes = src.siteTypes;
			sgItems = new ArrayList<SGItem>(src.sgItems);
		}

		/**
		 * The city database (the app's databases folder), built from assets/cg/city.sql the
		 * first time.
		 */
		public static SQLiteDatabase openDatabase(Context context, CGData cgData) {
			if (database == null || !database.isOpen()) {
				File file = context.getDatabasePath("city.db");
				file.getParentFile().mkdirs();
				database = SQLiteDatabase.openOrCreateDatabase(file, null);
				if (database.getVersion() == 0) {
					database.beginTransaction();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								context.getAssets().open("cg/city.sql"), "UTF-8"));
						StringBuilder sql = new StringBuilder();
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
							if (line.trim().startsWith("--")) {
								continue;
							}
							sql.append(line).append('\n');
							if (line.trim().endsWith(";")) {
								database.execSQL(sql.toString());
								sql.setLength(0);
							}
						}
						reader.close();
						database.setVersion(1);
						database.setTransactionSuccessful();
					} catch (java.io.IOException e) {
						throw new RuntimeException(e);
					} finally {
						database.endTransaction();
					}
				}
			}
			return database;
		}

		public static void closeDatabase() {
			if (database != null) {
				database.close();
				database = null;
			}
		}

		static List<SGItem> readItems(SQLiteDatabase db, String where, String orderBy, String[] args) {
			List<SGItem> items = new ArrayList<SGItem>();
			Cursor c = db.rawQuery("SELECT id, type, name, site_type, region, icon, lat, lon, price, comment_grade,"
					+ " current, is_main, open_time FROM sg_item WHERE " + where + " ORDER BY " + orderBy, args);
			while (c.moveToNext()) {
				SGItem item = new SGItem();
				item.id = c.getInt(0);
				item.type = c.getString(1);
				item.name = c.getString(2);
				item.siteType = c.getString(3);
				item.region = c.getString(4);
				item.icon = "file:///android_asset/" + c.getString(5);
				item.lat = c.getDouble(6);
				item.lon = c.getDouble(7);
				item.price = c.getFloat(8);
				item.commentGrade = c.getFloat(9);
				item.current = c.getInt(10);
				item.isMain = c.getInt(11) != 0;
				item.openTime = c.getString(12);
				items.add(item);
			}
			c.close();
			return items;
		}

		public static class SGItem {
			public int id;
			/** site, restaurant, hotel, shopping or fun. */
			public String type = "";
			public String name = "";
			/** Sub-type label. */
			public String siteType = "";
			public String region = "";
			public String icon;
			public double lat;
			public double lon;
			/** Metres from the last fix, 0 unknown. */
			public double distance;
			/** 0-10 (two per star), 0 no price. */
			public float price;
			/** 0-10. */
			public float commentGrade;
			/** > 0: a favourite, in this order. */
			public int current;
			/** Has a site guide (its id is the guide's sg_id). */
			public boolean isMain;
			public String openTime = "";

			@Override
			public boolean equals(Object o) {
				return o instanceof SGItem && ((SGItem) o).id == id && ((SGItem) o).type.equals(type);
			}

			@Override
			public int hashCode() {
				return id * 31 + type.hashCode();
			}
		}
	}
}
