/*
 * Lets the user pick a start and an end point from the sights of one plan, or the device's current
 * location, and then opens PlanRouteMapActivity with both points. The plan and day come from
 * intent extras, and an expandable list shows each plan day as a group with its sights as
 * children. isStartSelected decides which of the two point fields a pick fills. Each field's
 * TextView tag holds the chosen SGItem, and a null tag stands for the current location. Location
 * updates are requested in onResume and removed in onPause, and the latest fix is kept in location
 * for onClick.
 */
package com.tc.plan;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.cg.CGBaseActivity;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.touchchina.cityguide.R;

public class PlanRouteSelectActivity extends CGBaseActivity implements
		OnClickListener {
	private static final String TAG = PlanRouteSelectActivity.class
			.getSimpleName();

	/**
	 * Intent extra keys read in onCreate; both numbers default to 1 and are turned into list
	 * indexes by subtracting 1.
	 */
	public static final String KEY_NO_PLAN = "no_plan";
	public static final String KEY_NO_DAY = "no_day";

	private int noPlan; // 编号从1开始
	/**
	 * Looked up once in onCreate at index noPlan - 1; the adapter reads its day list directly on
	 * every call.
	 */
	private CGPlan plan;

	/**
	 * Day number from the extras; onResume scrolls the list to group noDay - 1, so 1 selects the
	 * first day.
	 */
	private int noDay;

	private TextView cacelButton;
	private TextView routeButton;
	private ImageView changeButton;

	private LinearLayout startPointLayout;
	private TextView startPointText;

	private LinearLayout endPointLayout;
	private TextView endPointText;

	private RelativeLayout locationLayout;

	private ExpandableListView dayExpandableList;
	private DaysExpandableListAdapter daysExpandableListAdapter;

	/**
	 * True while list picks and the location button go to the start field, false while they go to
	 * the end field.
	 */
	private boolean isStartSelected = true;

	private LocationManager locationManager;
	/**
	 * Latest known fix, first set in onCreate from TCUtil.getBestLocation and then replaced by
	 * each update; while it is null, routing from the current location is refused with a tip.
	 */
	private Location location;
	/**
	 * Only onLocationChanged does anything: it overwrites the location field that onClick reads.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			PlanRouteSelectActivity.this.location = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Called from onPause so that no updates arrive while the screen is not in front.
	 */
	private void removeLoactionLinistener() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	private void requestLoactionLinistener() {
		if (locationManager != null) {
			// Updates come from the provider TCUtil chooses, at most about once per 1000 ms and
			// with no minimum distance.
			String provider = TCUtil.getBestProvider(locationManager);
			locationManager.requestLocationUpdates(provider, 1000,
					0, locationListener);
		}
	}

	/**
	 * Highlights the field that receives picks in black and dims the other. Then it labels each
	 * null-tagged field as the GPS point, so a field with no chosen sight reads as the current
	 * location.
	 */
	private void updateStartAndEndLayout() {
		if (isStartSelected) {
			startPointLayout.setSelected(true);
			startPointText.setTextColor(Color.BLACK);
			endPointLayout.setSelected(false);
			endPointText.setTextColor(0xffC6C6C6);
		} else {
			startPointLayout.setSelected(false);
			startPointText.setTextColor(0xffC6C6C6);
			endPointLayout.setSelected(true);
			endPointText.setTextColor(Color.BLACK);
		}

		if (startPointText.getTag() == null) {
			startPointText.setText(R.string.route_gps_point);
		}
		if (endPointText.getTag() == null) {
			endPointText.setText(R.string.route_gps_point);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cacelButton:
			finish();
			break;
		case R.id.routeButton:
			// Coordinates go out as integer microdegrees, with the fraction cut off by the cast: a
			// latitude of 31.5 becomes 31500000.
			int start_sg_lat, start_sg_lon, end_sg_lat, end_sg_lon;

			SGItem startSgItem = (SGItem) startPointText.getTag();
			SGItem endSgItem = (SGItem) endPointText.getTag();

			// Both tags null means both ends are the current location, which is the same place.
			// This is reported before any fix is needed.
			if (startSgItem == null && endSgItem == null) {
				TCUtil.showTip(PlanRouteSelectActivity.this,
						R.string.route_start_end_same);
				return;
			}
			// With two sights their own coordinates are used, so no fix is needed.
			if (startSgItem != null && endSgItem != null) {
				start_sg_lat = (int) (startSgItem.lat * 1e6);
				start_sg_lon = (int) (startSgItem.lon * 1e6);
				end_sg_lat = (int) (endSgItem.lat * 1e6);
				end_sg_lon = (int) (endSgItem.lon * 1e6);
			} else {
				// Exactly one end is the current location here, and without a fix that end has no
				// coordinates.
				if (location == null) {
					TCUtil.showTip(PlanRouteSelectActivity.this,
							R.string.route_start_location_error);
					return;
				}

				// a point without a tag means the current location
				start_sg_lat = (int) (startSgItem == null ? location
						.getLatitude() * 1e6 : startSgItem.lat * 1e6);
				start_sg_lon = (int) (startSgItem == null ? location
						.getLongitude() * 1e6 : startSgItem.lon * 1e6);
				end_sg_lat = (int) (endSgItem == null ? location.getLatitude() * 1e6
						: endSgItem.lat * 1e6);
				end_sg_lon = (int) (endSgItem == null ? location.getLongitude() * 1e6
						: endSgItem.lon * 1e6);
			}

			// Also catches two different sights, or a sight and the fix, that round to the same
			// microdegree pair.
			if (start_sg_lat == end_sg_lat && start_sg_lon == end_sg_lon) {
				TCUtil.showTip(PlanRouteSelectActivity.this,
						R.string.route_start_end_same);
				return;
			}

			// The four int extras carry both points in microdegrees to the map screen.
			Bundle extras = new Bundle();
			extras.putInt("start_sg_lon", start_sg_lon);
			extras.putInt("start_sg_lat", start_sg_lat);
			extras.putInt("end_sg_lon", end_sg_lon);
			extras.putInt("end_sg_lat", end_sg_lat);
			startActivity(PlanRouteSelectActivity.this,
					PlanRouteMapActivity.class, extras);
			break;
		// Swaps the tags and the shown texts together, so a current-location field keeps its null
		// tag on the other side. The selection highlight stays where it was.
		case R.id.changeButton:
			SGItem startItem = (SGItem) startPointText.getTag();
			startPointText.setTag(endPointText.getTag());
			endPointText.setTag(startItem);

			CharSequence name = startPointText.getText();
			startPointText.setText(endPointText.getText());
			endPointText.setText(name);
			break;
		// The fields are redrawn only when the target really changes.
		case R.id.startPointLayout:
			if (!isStartSelected) {
				isStartSelected = true;
				updateStartAndEndLayout();
			}
			break;
		case R.id.endPointLayout:
			if (isStartSelected) {
				isStartSelected = false;
				updateStartAndEndLayout();
			}
			break;
		// Clearing the tag turns the selected field into the current location. Its label lasts
		// until updateStartAndEndLayout next runs, which relabels null-tagged fields with the
		// GPS-point text.
		case R.id.locationLayout:
			if (isStartSelected) {
				startPointText.setText(R.string.plan_location_text);
				startPointText.setTag(null);
			} else {
				endPointText.setText(R.string.plan_location_text);
				endPointText.setTag(null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_plan_route_select);

		// getExtras is used with no null check, so this screen has to be started with extras.
		Bundle extras = getIntent().getExtras();
		noPlan = extras.getInt(KEY_NO_PLAN, 1);
		noDay = extras.getInt(KEY_NO_DAY, 1);
		plan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(noPlan - 1);

		cacelButton = (TextView) findViewById(R.id.cacelButton);
		cacelButton.setOnClickListener(this);

		routeButton = (TextView) findViewById(R.id.routeButton);
		routeButton.setOnClickListener(this);

		changeButton = (ImageView) findViewById(R.id.changeButton);
		changeButton.setOnClickListener(this);

		startPointLayout = (LinearLayout) findViewById(R.id.startPointLayout);
		startPointLayout.setOnClickListener(this);
		endPointLayout = (LinearLayout) findViewById(R.id.endPointLayout);
		endPointLayout.setOnClickListener(this);

		startPointText = (TextView) findViewById(R.id.startPointText);
		endPointText = (TextView) findViewById(R.id.endPointText);

		locationLayout = (RelativeLayout) findViewById(R.id.locationLayout);
		locationLayout.setOnClickListener(this);

		dayExpandableList = (ExpandableListView) findViewById(R.id.dayExpandableList);
		// Hides the expand arrows. Groups are kept open by the listener below and by onResume.
		dayExpandableList.setGroupIndicator(null);

		daysExpandableListAdapter = new DaysExpandableListAdapter(
				getApplicationContext());

		// Every group click is consumed and can only expand, never collapse, so a day cannot be
		// folded away by tapping.
		dayExpandableList
				.setOnGroupClickListener(new OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						if (!parent.isGroupExpanded(groupPosition)) {
							parent.expandGroup(groupPosition);
						}
						return true;
					}
				});

		dayExpandableList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A picked sight goes into whichever field is selected: its name as the text and
				// the SGItem itself as the tag that routing reads.
				SGItem sgItem = (SGItem) daysExpandableListAdapter.getChild(
						groupPosition, childPosition);
				if (isStartSelected) {
					startPointText.setText(sgItem.name);
					startPointText.setTag(sgItem);
				} else {
					endPointText.setText(sgItem.name);
					endPointText.setTag(sgItem);
				}
				return true;
			}
		});
		
		dayExpandableList.setAdapter(daysExpandableListAdapter);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		location = TCUtil.getBestLocation(PlanRouteSelectActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeLoactionLinistener();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Done here rather than once in onCreate so the highlight and labels are redrawn each time
		// the screen comes back.
		updateStartAndEndLayout();

		// Every day is expanded before the selection is set, so group noDay - 1 is shown with its
		// sights open.
		for (int i = 0; i < daysExpandableListAdapter.getGroupCount(); i++) {
			dayExpandableList.expandGroup(i);
		}
		dayExpandableList.setSelectedGroup(noDay - 1);
		
		requestLoactionLinistener();
	}

	/**
	 * Groups are plan.cgPlanDayList entries and children are each CGPlanDay's sgItemList. Nothing
	 * is copied, so each call reads the current lists of the outer plan.
	 */
	private class DaysExpandableListAdapter extends BaseExpandableListAdapter {
		private Context context;

		public DaysExpandableListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			CGPlanDay cgPlanDay = (CGPlanDay) getGroup(groupPosition);
			return cgPlanDay.sgItemList.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Id is child position plus the day's child count: in a day with 3 sights, children 0,
			// 1 and 2 get ids 3, 4 and 5.
			return childPosition + getChildrenCount(groupPosition);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A new row is inflated once and its TextView is cached in the row's tag. A recycled
			// row reuses the cached view instead of searching again.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.cg_plan_sg_list_item, null);
				viewHolder.sgNameText = (TextView) convertView
						.findViewById(R.id.sgNameText);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SGItem sgItem = (SGItem) getChild(groupPosition, childPosition);
			viewHolder.sgNameText.setText(sgItem.name);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			CGPlanDay cgPlanDay = (CGPlanDay) getGroup(groupPosition);
			return cgPlanDay.sgItemList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return plan.cgPlanDayList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return plan.cgPlanDayList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group rows are plain TextViews built in code. A recycled one keeps its styling, and
			// only its text is replaced below.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				textView = new TextView(context);
				textView.setBackgroundResource(R.drawable.day_group_bar);
				textView.setLayoutParams(params);
				textView.setTextColor(getResources().getColor(R.color.plan_select_text));
				textView.setTextSize(19);
				textView.setShadowLayer(1.0f, 0, 1.0f, Color.BLACK);
				textView.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				if (TCData.USE_2X) {
					textView.setPadding(28, 0, 0, 0);
				} else {
					textView.setPadding(20, 0, 0, 0);
				}
				textView.setText(getGroup(groupPosition).toString());
			}

			CGPlanDay cgPlanDay = (CGPlanDay) getGroup(groupPosition);
			// The day number is shown as words by PlanUtil.num2Chinese; for example, day 12 is
			// built from the di, ten-unit and tian strings.
			textView.setText(PlanUtil.num2Chinese(context, cgPlanDay.noDay));

			return textView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Caches the sight-name view of a child row.
	 */
	private static class ViewHolder {
		TextView sgNameText;
	}
}
