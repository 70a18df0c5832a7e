/*
 * Lets the user choose a category of sights for one section of a plan day, and on finish adds the
 * gathered sights to that day and section. Each category layout carries its type string as a view
 * tag, and tapping one opens PlanItemSelectActivity with this screen's extras plus that type. The
 * static sgItemList is emptied in onCreate. Whatever it holds when the finish button is pressed is
 * turned into CGPlanItems while one database stays open for the whole loop.
 */
package com.tc.plan;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.tc.cg.CGBaseActivity;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.touchchina.cityguide.R;

import java.util.ArrayList;
import java.util.List;

public class PlanTypeSelectActivity extends CGBaseActivity implements
		OnClickListener {
	public static final String KEY_NO_PLAN = "no_plan";
	public static final String KEY_NO_DAY = "no_day";
	/**
	 * Index into the day's cgPlanSectionList, used as given with nothing subtracted, unlike the
	 * two numbers above.
	 */
	public static final String KEY_INDEX_SECTION = "index_section";

	private int noPlan; // 编号从1开始
	private CGPlan plan;

	private int noDay;
	private CGPlanDay planDay;
	private CGPlanSection planSection;

	private String type;

	/**
	 * Static, so it is shared by every instance and outlives each screen. The finish button
	 * empties none of it; only onCreate clears it.
	 */
	public static List<SGItem> sgItemList = new ArrayList<SGItem>();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishButton:
			// When the list is empty the database is never opened and the plan is left as it was.
			if (sgItemList.size() > 0) {
				SQLiteDatabase db = com.tc.cg.CGData.CGSGData.openDatabase(this, CG_DATA);
				for (SGItem item : sgItemList) {
					// Type strings map case-insensitively to site 1, restaurant 2, hotel 3,
					// shopping 4 and fun 5; any other type keeps 0.
					int typeInt = 0; // favorite
					if ("site".equalsIgnoreCase(item.type)) {
						typeInt = 1;
					} else if ("restaurant".equalsIgnoreCase(item.type)) {
						typeInt = 2;
					} else if ("hotel".equalsIgnoreCase(item.type)) {
						typeInt = 3;
					} else if ("shopping".equalsIgnoreCase(item.type)) {
						typeInt = 4;
					} else if ("fun".equalsIgnoreCase(item.type)) {
						typeInt = 5;
					}
					// Each sight becomes a plan item for this day that carries the plan's interest
					// as a string. setTimesAndName reads from the open database, and then the item
					// is tied to the sight and renamed after it.
					CGPlanItem planItem = new CGPlanItem(noDay, "", typeInt, item.id, 0, String.valueOf(plan.interest));
					planItem.setTimesAndName(db);
					planItem.sgItem = item;
					planItem.name = planItem.sgItem.name;
					// The sight is added to both the day's flat list and the chosen section.
					planDay.sgItemList.add(item);
					planSection.cgPlanItemList.add(planItem);
				}
				// Closed once per finish, and only on the branch that opened it.
				com.tc.cg.CGData.CGSGData.closeDatabase();
			}
			finish();
			break;
		case R.id.favoriteLayout:
		case R.id.siteLayout:
		case R.id.restaurantLayout:
		case R.id.hotelLayout:
		case R.id.shoppingLayout:
		case R.id.funLayout:
			type = (String) v.getTag();
			// The incoming extras are reused, so the item screen also gets the plan, day and
			// section values.
			Bundle extras = getIntent().getExtras();
			extras.putString(PlanItemSelectActivity.KEY_CG_TYPE, type);
			startActivity(this, PlanItemSelectActivity.class, extras);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_plan_type_select);

		Bundle extras = getIntent().getExtras();
		noPlan = extras.getInt(KEY_NO_PLAN, 1);
		noDay = extras.getInt(KEY_NO_DAY, 1);
		plan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(noPlan - 1);
		planDay = plan.cgPlanDayList.get(noDay - 1);
		planSection = plan.cgPlanDayList
				.get(extras.getInt(KEY_NO_DAY) - 1).cgPlanSectionList
				.get(extras.getInt(KEY_INDEX_SECTION));
		
		View favoriteLayout = findViewById(R.id.favoriteLayout);
		favoriteLayout.setTag("Favorite");
		favoriteLayout.setOnClickListener(this);
		
		View siteLayout = findViewById(R.id.siteLayout);
		siteLayout.setTag("site");
		siteLayout.setOnClickListener(this);

		View hotelLayout = findViewById(R.id.hotelLayout);
		hotelLayout.setTag("hotel");
		hotelLayout.setOnClickListener(this);

		View restaurantLayout = findViewById(R.id.restaurantLayout);
		restaurantLayout.setTag("restaurant");
		restaurantLayout.setOnClickListener(this);

		View shoppingLayout = findViewById(R.id.shoppingLayout);
		shoppingLayout.setTag("shopping");
		shoppingLayout.setOnClickListener(this);

		View funLayout = findViewById(R.id.funLayout);
		funLayout.setTag("fun");
		funLayout.setOnClickListener(this);

		findViewById(R.id.finishButton).setOnClickListener(this);

		// Emptied on each creation so sights gathered for an earlier section are not added again
		// here.
		sgItemList.clear();
	}

	@Override
	public void onBackPressed() {
		// back key is ignored; the screen is left via the finish button
	}
}
