/*
 * Shows one day of a plan either as a sectioned list or as a map of that day's places, and lets
 * the user reorder, add, delete and check its items. onCreate reads 1-based plan and day numbers
 * from the intent extras, picks the plan from CG_DATA and wires up the views.
 * changeDayButtonAndMap and PlanDayAdapter.resetData then redraw everything for the current noDay.
 * The adapter flattens the day's sections into rows: one header row per section, followed by that
 * section's items. Every click, drop and delete handler maps a list position back to a section and
 * an index through the adapter's section_position array. Location updates, the map manager and the
 * my-location overlay are started in onResume and stopped in onPause.
 */
package com.tc.plan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.tc.TCUtil;
import com.tc.cg.CGBaseBaiduActivity;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.tc.cg.CGSiteItemActivity;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A single onClick serves the back, mode, day-arrow, location and route buttons; the edit, check
 * and list callbacks are anonymous listeners set up in onCreate.
 */
public class PlanDayActivity extends CGBaseBaiduActivity implements OnClickListener {

	private static final String TAG = PlanDayActivity.class.getSimpleName();

	/**
	 * Bundle keys passed to PlanRouteSelectActivity and PlanTypeSelectActivity; onCreate reads the
	 * same literal keys from its own intent.
	 */
	public static final String KEY_NO_PLAN = "no_plan";
	public static final String KEY_NO_DAY = "no_day";

	private ViewGroup mContainer;

	private ImageView plan_check_icon;
	private TextView plan_check_text;

	private RelativeLayout contentMapLayout;
	private RelativeLayout contentListLayout;
	private RelativeLayout footListLayout;

	private TextView titleText;
	private DragListView dragListView;
	private PlanDayAdapter planDayAdapter;
	private LinearLayout checkLayout;
	private LinearLayout editLayout;
	private TextView tip;

	/**
	 * False at start, so the list shows first. The mode button flips it before changeModeLayout
	 * runs, and updateLocation and onResume read it to choose the layout and how a location fix is
	 * used.
	 */
	private boolean isMapMode = false;

	private ImageView modeButton;

	private TextView dayText;
	private TextView locationText;
	private ImageView locationIcon;
	private ImageView previousDayButton;
	private ImageView nextDayButton;
	private TextView backButton;

	private LinearLayout routeLayout;
	private LinearLayout locationLayout;

	private LocationManager locationManager;
	/**
	 * Stays null until the first onResume calls requestLoactionLinistener, so onResume treats null
	 * as its first run.
	 */
	private String bestProvider;

	private MapView bMapView;
	private MyLocationOverlay myLocationOverlay;
	// my-location was on when the screen paused; onResume turns it on again
	private boolean myLocationPaused;
	private SGItemOverItem sgItemOverItem;
	private View mPopView;

	/**
	 * plan is element noPlan - 1 of CG_PLAN_LIST and days is its number of days; noDay is the
	 * 1-based day shown, kept within 1..days by the arrow buttons' clickability.
	 */
	private CGPlan plan;
	private int days;
	private int noPlan;
	private int noDay;

	@Override
	public void onBackPressed() {
		// While the list is in edit mode the hardware back key does nothing, so editing ends only
		// through the back button, which also saves the plan.
		if (!dragListView.isEditing()) {
			super.onBackPressed();
		}
	}

	/**
	 * Registered in onResume and removed in onPause; only new fixes are acted on, while provider
	 * and status changes are ignored.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
			updateLocation(location);
		}
	};

	/**
	 * In map mode a fix goes to the my-location overlay, and only while that overlay is enabled.
	 * In list mode it recomputes the distance of every SGItem of every day, not only the shown
	 * one, so switching days needs no new fix. A null location is ignored.
	 */
	private void updateLocation(Location location) {
		if (location != null) {
			if (isMapMode) {
				if (myLocationOverlay.isMyLocationEnabled()) {
					myLocationOverlay.onLocationChanged(location);
				}
			} else {
				for (CGPlanDay cgPlanDay : plan.cgPlanDayList) {
					for (SGItem sgItem : cgPlanDay.sgItemList) {
						sgItem.distance = TCUtil.getDistance(location.getLatitude(), location.getLongitude(), sgItem.lat, sgItem.lon);
					}
				}
				planDayAdapter.notifyDataSetChanged();
			}
		}
	}

	private void requestLoactionLinistener() {
		if (locationManager != null) {
			bestProvider = TCUtil.getBestProvider(locationManager);
			// Asks for updates at most every 1000 ms, with no minimum distance between them.
			locationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListener);
		}
	}

	private void removeLoactionLinistener() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Listener for the first half of the flip. When that half ends it posts SwapViews with the
	 * same position to the container, so the swap runs after the animation callback has returned.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {

		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			mContainer.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {

		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		/**
		 * Second half of the flip: position 0 shows the map and any other value shows the list.
		 * The container then turns from edge-on back to 0 degrees, decelerating, over 300 ms. The
		 * start angle has the same sign as the first half's end angle, so the turn goes on in the
		 * same direction.
		 */
		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			if (mPosition == 0) {
				contentListLayout.setVisibility(View.GONE);
				contentMapLayout.setVisibility(View.VISIBLE);
				contentMapLayout.requestFocus();
				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			} else {
				contentMapLayout.setVisibility(View.GONE);
				contentListLayout.setVisibility(View.VISIBLE);
				contentListLayout.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * Turns the container from start to end degrees around its centre in 300 ms, accelerating.
	 * fillAfter holds it edge-on until SwapViews starts the second half. The centre is read at
	 * call time, so the container must already be laid out.
	 */
	private void applyRotation(int position, float start, float end) {

		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		mContainer.startAnimation(rotation);
	}

	/**
	 * isMapMode true means the map is showing. The first half rotates the container to
	 * edge-on. DisplayNextView then swaps the layouts and runs the second half.
	 * changeDayButtonAndMap runs at once, before the flip finishes.
	 */
	private void changeModeLayout() {
		if (isMapMode) {
			modeButton.setImageResource(R.drawable.list);
			applyRotation(0, 0, -90);
		} else {
			modeButton.setImageResource(R.drawable.map);
			applyRotation(-1, 0, 90);
		}
		changeDayButtonAndMap();
	}

	/**
	 * Redraws everything that depends on noDay: the day label, the map markers and view, the arrow
	 * buttons and the list. Callers set noDay first. The popup is hidden because it pointed at the
	 * previous markers.
	 */
	private void changeDayButtonAndMap() {
		mPopView.setVisibility(View.GONE);

		// The label is the day number in Chinese, followed by the date in parentheses when the
		// plan has a start date.
		if (plan.begindate != null && plan.begindate.length() > 0)
			dayText.setText(PlanUtil.num2Chinese(this, noDay) + "(" + PlanUtil.getDate(plan.begindate, noDay) + ")");
		else
			dayText.setText(PlanUtil.num2Chinese(this, noDay));

		CGPlanDay cgPlanDay = plan.cgPlanDayList.get(noDay - 1);

		// Removes the previous day's marker overlay so that the markers of two days never stack.
		if (sgItemOverItem != null) {
			bMapView.getOverlays().remove(sgItemOverItem);
			sgItemOverItem = null;
		}

		if (cgPlanDay.sgItemList.size() > 0) {
			// Bounding box of the day's places. Example: latitudes 31.20 and 31.26 become
			// 31.17..31.29 after the 0.03 degree padding below. That gives a centre of 31.23 and a
			// span of 0.12 degrees, which zoomToSpan receives as 120000 in millionths of a degree.
			double lat_max = 0;
			double lat_min = 200;
			double lon_max = 0;
			double lon_min = 200;
			for (int i = 0; i < cgPlanDay.sgItemList.size(); i++) {
				SGItem sgItem = cgPlanDay.sgItemList.get(i);
				if (sgItem.lat > lat_max) {
					lat_max = sgItem.lat;
				}
				if (sgItem.lat < lat_min) {
					lat_min = sgItem.lat;
				}
				if (sgItem.lon > lon_max) {
					lon_max = sgItem.lon;
				}
				if (sgItem.lon < lon_min) {
					lon_min = sgItem.lon;
				}
			}

			lat_max += 0.03;
			lat_min -= 0.03;
			lon_max += 0.03;
			lon_min -= 0.03;

			// The centre and span are worked out in the data's own coordinates; only the centre is
			// converted by toBaiduGeoPont.
			GeoPoint geoPoint = toBaiduGeoPont(CG_DATA, (lat_max + lat_min) / 2, (lon_max + lon_min) / 2);
			bMapView.getController().animateTo(geoPoint);
			bMapView.getController().zoomToSpan((int) (1E6 * (lat_max - lat_min)), (int) (1E6 * (lon_max - lon_min)));

			// Drawable index 0 serves as the overlay's default marker; each place gets its own
			// marker, i + 1, inside SGItemOverItem.
			Drawable defaultMarker = TCUtil.boundCenterBottom(TCUtil.getDrawable(getApplicationContext(), 0), 0, 0);
			sgItemOverItem = new SGItemOverItem(defaultMarker, getApplicationContext(), cgPlanDay.sgItemList);
			bMapView.getOverlays().add(sgItemOverItem);
		} else {
			// A day with no places centres on CG_DATA.CG_LAT/CG_LON, six zoom levels out from the
			// maximum, and gets no marker overlay.
			GeoPoint geoPoint = toBaiduGeoPont(CG_DATA, CG_DATA.CG_LAT, CG_DATA.CG_LON);
			bMapView.getController().setZoom(bMapView.getMaxZoomLevel() - 6);
			bMapView.getController().animateTo(geoPoint);
		}

		// A one-day plan disables both arrows. Otherwise the first day disables previous, the last
		// day disables next, and middle days enable both. The _n images go with a disabled arrow
		// and the _s images with an enabled one. onClick steps noDay without a range check, so
		// this is what keeps noDay within 1..days.
		if (days == 1) {
			previousDayButton.setClickable(false);
			nextDayButton.setClickable(false);
			previousDayButton.setImageResource(R.drawable.left_n);
			nextDayButton.setImageResource(R.drawable.right_n);
		} else {
			previousDayButton.setClickable(true);
			nextDayButton.setClickable(true);
			nextDayButton.setImageResource(R.drawable.right_s);
			previousDayButton.setImageResource(R.drawable.left_s);

			if (noDay == 1) {
				previousDayButton.setClickable(false);
				nextDayButton.setClickable(true);
				previousDayButton.setImageResource(R.drawable.left_n);
			} else if (noDay == days) {
				nextDayButton.setClickable(false);
				previousDayButton.setClickable(true);
				nextDayButton.setImageResource(R.drawable.right_n);
			}
		}

		planDayAdapter.resetData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_plan_day);

		// The intent must carry extras, since bundle is used without a null check; a missing
		// no_plan or no_day falls back to 1.
		Bundle bundle = getIntent().getExtras();
		noPlan = bundle.getInt("no_plan", 1);
		noDay = bundle.getInt("no_day", 1);
		plan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(noPlan - 1);
		days = plan.cgPlanDayList.size();

		mContainer = (ViewGroup) findViewById(R.id.container);

		contentMapLayout = (RelativeLayout) findViewById(R.id.contentMapLayout);

		titleText = (TextView) findViewById(R.id.titleText);

		bMapView = (MapView) findViewById(R.id.bMapView);
		bMapView.setBuiltInZoomControls(true);
		bMapView.setDrawOverlayWhenZooming(true);
		super.initMapActivity(bMapManager);

		backButton = (TextView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		modeButton = (ImageView) findViewById(R.id.modeButton);
		modeButton.setOnClickListener(this);

		locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
		locationLayout.setOnClickListener(this);

		routeLayout = (LinearLayout) findViewById(R.id.routeLayout);
		routeLayout.setOnClickListener(this);

		locationText = (TextView) findViewById(R.id.locationText);
		locationIcon = (ImageView) findViewById(R.id.locationIcon);

		dayText = (TextView) findViewById(R.id.dayText);

		previousDayButton = (ImageView) findViewById(R.id.previousDayButton);
		previousDayButton.setOnClickListener(this);
		// widen the touch area of the day buttons horizontally
		final View leftParent = (View) previousDayButton.getParent();
		// Posted so it runs after layout, when getHitRect returns the button's real bounds; the
		// touch area grows by 20 pixels on each side.
		leftParent.post(new Runnable() {
			public void run() {
				Rect bounds = new Rect();
				previousDayButton.getHitRect(bounds);
				bounds.left -= 20;
				bounds.right += 20;
				leftParent.setTouchDelegate(new TouchDelegate(bounds, previousDayButton));
			}
		});

		nextDayButton = (ImageView) findViewById(R.id.nextDayButton);
		nextDayButton.setOnClickListener(this);
		final View rightParent = (View) nextDayButton.getParent();
		rightParent.post(new Runnable() {
			public void run() {
				Rect bounds = new Rect();
				nextDayButton.getHitRect(bounds);
				bounds.left -= 20;
				bounds.right += 20;
				rightParent.setTouchDelegate(new TouchDelegate(bounds, nextDayButton));
			}
		});

		// Added once and kept for the life of the screen; onClick, onResume and onPause only
		// enable or disable it.
		myLocationOverlay = new MyLocationOverlay(this, bMapView);
		bMapView.getOverlays().add(myLocationOverlay);

		// One shared popup view, hidden until a marker is tapped; SGItemOverItem.onTap moves it to
		// that marker's point.
		mPopView = super.getLayoutInflater().inflate(R.layout.pop_view, null);
		bMapView.addView(mPopView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
		mPopView.setVisibility(View.GONE);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		titleText.setText(plan.name);

		contentListLayout = (RelativeLayout) findViewById(R.id.contentListLayout);
		tip = (TextView) findViewById(R.id.tip);

		footListLayout = (RelativeLayout) findViewById(R.id.footListLayout);
		editLayout = (LinearLayout) findViewById(R.id.editLayout);
		// Enters edit mode. DragListView starts allowing drags, and the tip and footer are
		// removed. The mode button is hidden but keeps its space, and the back button takes the
		// R.string.wancheng label. The redraw makes getView add the add, delete and drag controls.
		editLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dragListView.setEdit();

				tip.setVisibility(View.GONE);
				footListLayout.setVisibility(View.GONE);
				modeButton.setVisibility(View.INVISIBLE);
				backButton.setText(R.string.wancheng);
				planDayAdapter.notifyDataSetChanged();
			}

		});

		checkLayout = (LinearLayout) findViewById(R.id.checkLayout);
		plan_check_icon = (ImageView) findViewById(R.id.plan_check_icon);
		plan_check_text = (TextView) findViewById(R.id.plan_check_text);

		dragListView = (DragListView) findViewById(R.id.dayViewDragListView);
		// from and to are list positions that count header rows, in the layout as it was before
		// the drop.
		dragListView.setOnDropListener(new DragListView.onDropListener() {

			public void onDrop(int from, int to) {

				// take the dragged item out of its section, then insert it at the drop position
				CGPlanItem cgPlanItem = null;
				// Snapshot of the header positions before the removal. The target section is
				// chosen against this snapshot, the layout the user dropped onto. The insert index
				// uses the live positions, which the removal has already shifted.
				int[] section_position = new int[5];
				for (int i = 0; i < planDayAdapter.section_position.length; i++) {
					section_position[i] = planDayAdapter.section_position[i];
				}
				// Removing an item from section k moves every later header up one row, hence the
				// decrements of the later entries. Example: with headers at 0, 3, 4, 6 and 10,
				// from = 2 takes index 2 - 1 - 0 = 1 of section 0 and leaves the headers at 0, 2,
				// 3, 5 and 9.
				if (from < planDayAdapter.section_position[1]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.get(from - 1
							- planDayAdapter.section_position[0]);
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.remove(cgPlanItem);
					--planDayAdapter.section_position[1];
					--planDayAdapter.section_position[2];
					--planDayAdapter.section_position[3];
					--planDayAdapter.section_position[4];
				} else if (from < planDayAdapter.section_position[2]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.get(from - 1
							- planDayAdapter.section_position[1]);
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.remove(cgPlanItem);
					--planDayAdapter.section_position[2];
					--planDayAdapter.section_position[3];
					--planDayAdapter.section_position[4];
				} else if (from < planDayAdapter.section_position[3]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.get(from - 1
							- planDayAdapter.section_position[2]);
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.remove(cgPlanItem);
					--planDayAdapter.section_position[3];
					--planDayAdapter.section_position[4];
				} else if (from < planDayAdapter.section_position[4]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.get(from - 1
							- planDayAdapter.section_position[3]);
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.remove(cgPlanItem);
					--planDayAdapter.section_position[4];
				} else {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.get(from - 1
							- planDayAdapter.section_position[4]);
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.remove(cgPlanItem);
				}

				// Going on with the example, to = 7 is below the old header 10 but not below 6, so
				// section 3 receives the item at index 7 - 1 - 5 = 1. A negative result is clamped
				// to 0, the start of that section.
				if (to < section_position[1]) {
					int pos = to - 1 - planDayAdapter.section_position[0] > 0 ? to - 1 - planDayAdapter.section_position[0] : 0;
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.add(pos, cgPlanItem);
				} else if (to < section_position[2]) {
					int pos = to - 1 - planDayAdapter.section_position[1] > 0 ? to - 1 - planDayAdapter.section_position[1] : 0;
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.add(pos, cgPlanItem);
				} else if (to < section_position[3]) {
					int pos = to - 1 - planDayAdapter.section_position[2] > 0 ? to - 1 - planDayAdapter.section_position[2] : 0;
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.add(pos, cgPlanItem);
				} else if (to < section_position[4]) {
					int pos = to - 1 - planDayAdapter.section_position[3] > 0 ? to - 1 - planDayAdapter.section_position[3] : 0;
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.add(pos, cgPlanItem);
				} else {
					int pos = to - 1 - planDayAdapter.section_position[4] > 0 ? to - 1 - planDayAdapter.section_position[4] : 0;
					plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.add(pos, cgPlanItem);
				}

				// resetData rebuilds the header positions from the edited lists before the list
				// redraws.
				planDayAdapter.resetData();
			}
		});

		dragListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps open a place only outside edit mode and never on header rows. The position
				// maps to a section and index as in getView, and CGSiteItemActivity receives the
				// place's id and type.
				if (!dragListView.isEditing()) {
					if (!planDayAdapter.isSection(position)) {
						SGItem sgItem = null;

						if (position < planDayAdapter.section_position[1]) {
							sgItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.get(position - 1
									- planDayAdapter.section_position[0]).sgItem;
						} else if (position < planDayAdapter.section_position[2]) {
							sgItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.get(position - 1
									- planDayAdapter.section_position[1]).sgItem;
						} else if (position < planDayAdapter.section_position[3]) {
							sgItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.get(position - 1
									- planDayAdapter.section_position[2]).sgItem;
						} else if (position < planDayAdapter.section_position[4]) {
							sgItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.get(position - 1
									- planDayAdapter.section_position[3]).sgItem;
						} else {
							sgItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.get(position - 1
									- planDayAdapter.section_position[4]).sgItem;
						}

						Bundle bundle = new Bundle();
						bundle.putInt("sg_id", sgItem.id);
						bundle.putString("sg_type", sgItem.type);
						startActivity(PlanDayActivity.this, CGSiteItemActivity.class, bundle);
					}
				}
			}
		});

		planDayAdapter = new PlanDayAdapter();
		planDayAdapter.resetData();
		dragListView.setAdapter(planDayAdapter);

		checkLayout = (LinearLayout) findViewById(R.id.checkLayout);
		checkLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ImageView imageView = new ImageView(PlanDayActivity.this);
				imageView.setImageResource(R.drawable.plan_check_ufo);

				// A non-cancelable dialog holding only an image stays up for the whole check.
				final Dialog progressDialog = new Dialog(PlanDayActivity.this, R.style.dialog);
				progressDialog.setContentView(imageView);
				progressDialog.setCancelable(false);

				AsyncTask<Void, Void, Boolean> checkMyPlanAsyncTask = new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog.show();

						// The check button turns blue while the request runs and goes back to
						// white in onPostExecute.
						plan_check_icon.setImageResource(R.drawable.plan_check_blue);
						plan_check_text.setTextColor(Color.BLUE);
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						// Runs off the UI thread; the Boolean result decides whether setTip may
						// show the success text.
						return PlanUtil.postMyPlan2Check(CG_DATA.CG_PLAN_MY_PATH, plan.interest, plan.currentTimeMillis);
					}

					// After the check, the rows are rebuilt so new problem texts show, and the tip
					// may report success only when the check answered.
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						plan_check_icon.setImageResource(R.drawable.plan_check);
						plan_check_text.setTextColor(Color.WHITE);

						planDayAdapter.resetData();
						setTip(result);
					}

				};
				checkMyPlanAsyncTask.execute();
			}

		});

		plan_check_icon = (ImageView) findViewById(R.id.plan_check_icon);
		plan_check_text = (TextView) findViewById(R.id.plan_check_text);

		setTip(false);
	}

	/**
	 * Sums up the problems of the whole plan, not only the shown day, in the tip line. Errors come
	 * first, then warnings, then days without items. Only when none of these exist and showSuccess
	 * is true does the success text appear. Example: one item ending in 1 and three ending in 2
	 * show the error text with count 1, and the warnings are not reported.
	 */
	private void setTip(boolean showSuccess) {
		int pointErrorCount = 0;
		int pointWarnCount = 0;
		int noPointDayCount = 0;

		for (CGPlanDay cgPlanDay : plan.cgPlanDayList) {
			int sectionItemCount = 0;
			for (CGPlanSection cgPlanSection : cgPlanDay.cgPlanSectionList) {
				for (CGPlanItem cgPlanItem : cgPlanSection.cgPlanItemList) {
					if (cgPlanItem.errorDescription != null) {
						// Only the last character of errorDescription is tested here, while
						// getView splits on the colon; an item with any other ending counts as
						// neither an error nor a warning.
						if (cgPlanItem.errorDescription.endsWith("1")) {
							++pointErrorCount;
						} else if (cgPlanItem.errorDescription.endsWith("2")) {
							++pointWarnCount;
						}
					}
					++sectionItemCount;
				}
			}

			// A day counts as empty when all of its sections together hold no items.
			if (sectionItemCount == 0) {
				++noPointDayCount;
			}
		}

		if (pointErrorCount > 0) {
			tip.setVisibility(View.VISIBLE);
			tip.setText(getString(R.string.plan_error_0) + getString(R.string.plan_error_1) + pointErrorCount + getString(R.string.plan_error_2));
			tip.setTextColor(getResources().getColor(R.color.plan_error));
		} else if (pointWarnCount > 0) {
			tip.setVisibility(View.VISIBLE);
			// Warnings reuse the error text strings, with the warning count and color.
			tip.setText(getString(R.string.plan_error_0) + getString(R.string.plan_error_1) + pointWarnCount + getString(R.string.plan_error_2));
			tip.setTextColor(getResources().getColor(R.color.plan_warning));
		} else if (noPointDayCount > 0) {
			tip.setVisibility(View.VISIBLE);
			tip.setText(getString(R.string.plan_error_3) + noPointDayCount + getString(R.string.plan_error_4));
			tip.setTextColor(Color.YELLOW);
		} else {
			// showSuccess is true only when called from onPostExecute on the UI thread, so the
			// Handler below is bound to that thread and the delayed hide runs there.
			if (showSuccess) {
				tip.setVisibility(View.VISIBLE);
				tip.setText(R.string.plan_error_5);
				tip.setTextColor(Color.GREEN);

				// hide the success tip after two seconds
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						tip.setVisibility(View.GONE);
					}
				}.sendEmptyMessageDelayed(0, 2000);
			} else {
				tip.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			// Leaving edit mode restores the normal bar, rebuilds the rows and refreshes the tip
			// without a success message. It then saves the edited plan through
			// CGUtil.modifyCGPlan; in this activity, drags and deletes reach storage only through
			// this call.
			if (dragListView.isEditing()) {
				dragListView.setNormal();

				footListLayout.setVisibility(View.VISIBLE);
				modeButton.setVisibility(View.VISIBLE);
				backButton.setText(R.string.fanhui);
				planDayAdapter.resetData();
				setTip(false);
				CGUtil.modifyCGPlan(this, CG_DATA, plan);
			} else {
				onBackPressed();
			}
			break;
		case R.id.modeButton:
			// isMapMode is flipped first because changeModeLayout reads it to pick the flip
			// direction and the mode icon.
			isMapMode = !isMapMode;
			changeModeLayout();
			break;
		case R.id.previousDayButton:
			// Each arrow moves one day and redraws the label, map, arrows and list for that day.
			--noDay;
			changeDayButtonAndMap();
			break;
		case R.id.nextDayButton:
			++noDay;
			changeDayButtonAndMap();
			break;
		case R.id.locationLayout:
			// Switches my-location on or off. Turning it on colours the label 0xFF0094FF, sets the
			// locate_s icon and moves the map to the first fix; turning it off restores white and
			// locate_n.
			if (myLocationOverlay.isMyLocationEnabled()) {
				myLocationOverlay.disableMyLocation();

				locationText.setTextColor(Color.WHITE);
				locationIcon.setImageResource(R.drawable.locate_n);
			} else {
				locationText.setTextColor(0xFF0094FF);
				locationIcon.setImageResource(R.drawable.locate_s);

				myLocationOverlay.enableMyLocation();
				myLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						bMapView.getController().animateTo(myLocationOverlay.getMyLocation());
					}
				});
			}
			break;
		case R.id.routeLayout:
			// Passes the current plan and day numbers so the route screen works on the same day.
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_NO_PLAN, noPlan);
			bundle.putInt(KEY_NO_DAY, noDay);
			startActivity(PlanDayActivity.this, PlanRouteSelectActivity.class, bundle);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		bMapManager.start();

		// The compass is turned on at every resume, but my-location comes back only if onPause
		// found it on.
		myLocationOverlay.enableCompass();
		if (myLocationPaused) {
			myLocationOverlay.enableMyLocation();
		}
		if (myLocationOverlay.isMyLocationEnabled()) {
			locationText.setTextColor(0xFF0094FF);
			locationIcon.setImageResource(R.drawable.locate_s);
			myLocationOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					bMapView.getController().animateTo(myLocationOverlay.getMyLocation());
				}
			});
		} else {
			locationText.setTextColor(Color.WHITE);
			locationIcon.setImageResource(R.drawable.locate_n);
		}

		// Shows the layout for the current mode directly, without the flip animation.
		if (isMapMode) {
			contentListLayout.setVisibility(View.GONE);
			contentMapLayout.setVisibility(View.VISIBLE);
			contentMapLayout.requestFocus();
		} else {
			contentMapLayout.setVisibility(View.GONE);
			contentListLayout.setVisibility(View.VISIBLE);
			contentListLayout.requestFocus();
		}

		// On the first resume bestProvider is still null, so the full redraw also places the map
		// view and markers. Later resumes redo only the label, the arrows and the list, and leave
		// the map's view and markers as they were.
		if (bestProvider == null) {
			changeDayButtonAndMap();
		} else {
			mPopView.setVisibility(View.GONE);

			if (plan.begindate != null && plan.begindate.length() > 0)
				dayText.setText(PlanUtil.num2Chinese(this, noDay) + "(" + PlanUtil.getDate(plan.begindate, noDay) + ")");
			else
				dayText.setText(PlanUtil.num2Chinese(this, noDay));

			CGPlanDay cgPlanDay = plan.cgPlanDayList.get(noDay - 1);

			if (days == 1) {
				previousDayButton.setClickable(false);
				nextDayButton.setClickable(false);
				previousDayButton.setImageResource(R.drawable.left_n);
				nextDayButton.setImageResource(R.drawable.right_n);
			} else {
				previousDayButton.setClickable(true);
				nextDayButton.setClickable(true);
				nextDayButton.setImageResource(R.drawable.right_s);
				previousDayButton.setImageResource(R.drawable.left_s);

				if (noDay == 1) {
					previousDayButton.setClickable(false);
					nextDayButton.setClickable(true);
					previousDayButton.setImageResource(R.drawable.left_n);
				} else if (noDay == days) {
					nextDayButton.setClickable(false);
					previousDayButton.setClickable(true);
					nextDayButton.setImageResource(R.drawable.right_n);
				}
			}

			planDayAdapter.resetData();
		}

		// Registering also stores bestProvider, which tells later resumes apart from the first
		// one.
		requestLoactionLinistener();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Remembered so onResume can turn my-location back on. It is then switched off along with
		// the compass, the map manager and the location listener while the screen is paused.
		myLocationPaused = myLocationOverlay.isMyLocationEnabled();
		if (myLocationPaused) {
			myLocationOverlay.disableMyLocation();
		}
		myLocationOverlay.disableCompass();
		bMapManager.stop();

		removeLoactionLinistener();
	}

	/**
	 * Rows are built straight from plan by position; getItem and getItemId carry no data. count
	 * stays at what resetData last set, so resetData has to run after every change to the item
	 * lists, before the list redraws.
	 */
	private class PlanDayAdapter extends BaseAdapter {

		private int count;
		// list position of each section header
		private int[] section_position = new int[5];

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Returns the R.array.plan_section entry whose index is the header's section, or null when
		 * position is not a header.
		 */
		private String getSetionName(int position) {
			String sectionName = null;

			for (int i = 0; i < section_position.length; i++) {
				if (section_position[i] == position) {
					sectionName = getResources().getStringArray(R.array.plan_section)[i];
					break;
				}
			}
			return sectionName;
		}

		/**
		 * A row is a header exactly when its position equals one of the five stored header
		 * positions.
		 */
		private boolean isSection(int position) {
			boolean isSection = false;
			if (section_position[0] == position || section_position[1] == position || section_position[2] == position || section_position[3] == position
					|| section_position[4] == position)
				isSection = true;
			return isSection;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view;

			// Views are recycled between header and item rows, so each branch sets the visibility
			// of both parts and of every control it uses.
			if (convertView == null) {
				view = TCUtil.getLayoutInflater(PlanDayActivity.this).inflate(R.layout.plan_day_list_item, null);
			} else {
				view = convertView;
			}

			view.findViewById(R.id.draglistview_indicator).setVisibility(View.GONE);

			if (isSection(position)) {
				view.findViewById(R.id.plan_day_item_divide).setVisibility(View.VISIBLE);
				view.findViewById(R.id.plan_day_item_normal).setVisibility(View.GONE);

				TextView dayDivideSection = (TextView) view.findViewById(R.id.plan_day_item_divide_section);
				dayDivideSection.setText(getSetionName(position));

				if (dragListView.isEditing()) {
					final ImageView addView = (ImageView) view.findViewById(R.id.plan_day_item_divide_add);
					final View parentAddView = (View) addView.getParent();
					// Posted so the hit rect is read after layout; the add button's touch area
					// grows by 20 pixels on all four sides.
					parentAddView.post(new Runnable() {
						public void run() {
							Rect bounds = new Rect();
							addView.getHitRect(bounds);
							bounds.left -= 20;
							bounds.top -= 20;
							bounds.bottom += 20;
							bounds.right += 20;
							parentAddView.setTouchDelegate(new TouchDelegate(bounds, addView));
						}
					});
					view.findViewById(R.id.plan_day_item_divide_add).setVisibility(View.VISIBLE);
					// The section index is found at click time by matching the captured position.
					// PlanTypeSelectActivity receives it as index_section, along with the plan and
					// day numbers.
					view.findViewById(R.id.plan_day_item_divide_add).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putInt(KEY_NO_PLAN, noPlan);
							bundle.putInt(KEY_NO_DAY, noDay);
							for (int i = 0; i < section_position.length; i++) {
								if (section_position[i] == position) {
									bundle.putInt("index_section", i);
									break;
								}
							}
							startActivity(PlanDayActivity.this, PlanTypeSelectActivity.class, bundle);
						}
					});
				} else {
					view.findViewById(R.id.plan_day_item_divide_add).setVisibility(View.GONE);
				}

			} else {
				view.findViewById(R.id.plan_day_item_divide).setVisibility(View.GONE);
				view.findViewById(R.id.plan_day_item_normal).setVisibility(View.VISIBLE);

				CGPlanItem cgPlanItem = null;

				// The section is the last one whose header lies above position, and the index is
				// position minus that header minus one. Example: with headers at 0, 3, 4, 6 and
				// 10, position 8 is item 8 - 1 - 6 = 1 of section 3.
				if (position < section_position[1]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.get(position - 1 - section_position[0]);
				} else if (position < section_position[2]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.get(position - 1 - section_position[1]);
				} else if (position < section_position[3]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.get(position - 1 - section_position[2]);
				} else if (position < section_position[4]) {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.get(position - 1 - section_position[3]);
				} else {
					cgPlanItem = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.get(position - 1 - section_position[4]);
				}

				if (dragListView.isEditing()) {
					view.findViewById(R.id.plan_day_item_delete).setVisibility(View.VISIBLE);
					view.findViewById(R.id.draglistview_indicator).setVisibility(View.VISIBLE);

					view.findViewById(R.id.plan_day_item_delete).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Deletion happens only after the user confirms. The item is removed
							// from its section at the position captured when the row was built.
							new AlertDialog.Builder(PlanDayActivity.this).setMessage(R.string.makeSure).setNegativeButton(R.string.dialog_cancel, null)
									.setPositiveButton(R.string.dialog_comfirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											int sgItemId = 0;
											if (position < section_position[1]) {
												sgItemId = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.get(position - 1
														- section_position[0]).id;
												plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(0).cgPlanItemList.remove(position - 1
														- section_position[0]);
											} else if (position < section_position[2]) {
												sgItemId = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.get(position - 1
														- section_position[1]).id;
												plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(1).cgPlanItemList.remove(position - 1
														- section_position[1]);
											} else if (position < section_position[3]) {
												sgItemId = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.get(position - 1
														- section_position[2]).id;
												plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(2).cgPlanItemList.remove(position - 1
														- section_position[2]);
											} else if (position < section_position[4]) {
												sgItemId = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.get(position - 1
														- section_position[3]).id;
												plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(3).cgPlanItemList.remove(position - 1
														- section_position[3]);
											} else {
												sgItemId = plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.get(position - 1
														- section_position[4]).id;
												plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(4).cgPlanItemList.remove(position - 1
														- section_position[4]);
											}

											// Also removes the first SGItem of the day whose id
											// equals the removed item's id, so the place list
											// behind the map markers stays in step. The loop stops
											// right after the removal, so the iterator is not used
											// after the list has changed.
											for (SGItem bsgItem : plan.cgPlanDayList.get(noDay - 1).sgItemList) {
												if (bsgItem.id == sgItemId) {
													plan.cgPlanDayList.get(noDay - 1).sgItemList.remove(bsgItem);
													break;
												}
											}
											resetData();
										}
									}).show();
						}
					});

					view.findViewById(R.id.plan_day_item_hasguide).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.plan_day_item_delete).setVisibility(View.GONE);
					// Outside edit mode, plan_day_item_hasguide shows only for places whose isMain
					// is set.
					view.findViewById(R.id.plan_day_item_hasguide).setVisibility(cgPlanItem.sgItem.isMain ? View.VISIBLE : View.GONE);
				}

				ImageView dayItemIcon = (ImageView) view.findViewById(R.id.plan_day_item_icon);
				dayItemIcon.setImageBitmap(TCUtil.getRoundedCornerBitmap(TCUtil.getBitmap(PlanDayActivity.this, cgPlanItem.sgItem.icon)));

				TextView dayItemContentName = (TextView) view.findViewById(R.id.plan_day_item_content_name);
				dayItemContentName.setText(cgPlanItem.name);

				// Price and grade are halved for the rating bars; a price of 0 or less hides the
				// price bar.
				if (cgPlanItem.sgItem.price > 0) {
					view.findViewById(R.id.plan_day_item_content_priceRatingBar).setVisibility(View.VISIBLE);
					RatingBar dayItemContent_priceRatingBar = (RatingBar) view.findViewById(R.id.plan_day_item_content_priceRatingBar);
					dayItemContent_priceRatingBar.setRating(cgPlanItem.sgItem.price / 2);
				} else {
					view.findViewById(R.id.plan_day_item_content_priceRatingBar).setVisibility(View.GONE);
				}

				TextView dayItemContentTypeText = (TextView) view.findViewById(R.id.plan_day_item_content_typeText);
				dayItemContentTypeText.setText(cgPlanItem.sgItem.siteType);

				// An item without an errorDescription shows its grade bar; an item with one shows
				// the problem text in place of the grade.
				if (cgPlanItem.errorDescription == null) {
					RatingBar dayItemContentMarkRatingBar = (RatingBar) view.findViewById(R.id.plan_day_item_content_markRatingBar);
					dayItemContentMarkRatingBar.setVisibility(View.VISIBLE);
					dayItemContentMarkRatingBar.setRating((float) (cgPlanItem.sgItem.commentGrade / 2.0));

					TextView dayItemContentProblem = (TextView) view.findViewById(R.id.plan_day_item_content_problem);
					dayItemContentProblem.setVisibility(View.GONE);
				} else {
					TextView dayItemContentProblem = (TextView) view.findViewById(R.id.plan_day_item_content_problem);
					dayItemContentProblem.setVisibility(View.VISIBLE);

					// errorDescription is "<text>:<level>", level 1 = error, 2 = warning
					String[] errorParts = cgPlanItem.errorDescription.split(":");
					// Example: "closed:2" shows "closed" in the warning color. Any level other
					// than 1 or 2 leaves the text color the recycled row already had.
					if ("1".equals(errorParts[1])) {
						dayItemContentProblem.setTextColor(getResources().getColor(R.color.plan_error));
					} else if ("2".equals(errorParts[1])) {
						dayItemContentProblem.setTextColor(getResources().getColor(R.color.plan_warning));
					}
					dayItemContentProblem.setText(errorParts[0]);

					RatingBar dayItemContentMarkRatingBar = (RatingBar) view.findViewById(R.id.plan_day_item_content_markRatingBar);
					dayItemContentMarkRatingBar.setVisibility(View.GONE);
				}

				TextView dayItemDistanceText = (TextView) view.findViewById(R.id.plan_day_item_distanceText);
				String distanceString = "";
				double distance = cgPlanItem.sgItem.distance;
				// Distances are filled in by updateLocation; a value of 0 or less shows an empty
				// text.
				if (distance > 0) {
					distanceString = TCUtil.getDistance(distance);
				}
				dayItemDistanceText.setText(distanceString);
			}

			return view;
		}

		/**
		 * Recomputes the header positions and the row count from the current day, calls
		 * plan.checkCGPlanDayList and then redraws. Example: sections holding 2, 0, 1, 3 and 0
		 * items give headers at 0, 3, 4, 6 and 10 and a count of 11.
		 */
		public void resetData() {
			count = 0;
			for (int i = 0; i < plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.size(); i++) {
				section_position[i] = count;
				++count;
				count += plan.cgPlanDayList.get(noDay - 1).cgPlanSectionList.get(i).cgPlanItemList.size();
			}
			plan.checkCGPlanDayList(CG_DATA, PlanDayActivity.this);
			notifyDataSetChanged();
		}

	}

	/**
	 * Marker overlay for one day's places. The place at index i gets drawable i + 1 from
	 * TCUtil.getDrawable and keeps its name as the item title, which the popup shows when the
	 * marker is tapped.
	 */
	private class SGItemOverItem extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;

		public SGItemOverItem(Drawable marker, Context mContext) {
			super(boundCenterBottom(marker));
			this.marker = marker;
			this.mContext = mContext;
		}

		public SGItemOverItem(Drawable marker, Context mContext, List<SGItem> bsgItems) {
			this(marker, mContext);

			for (int i = 0; i < bsgItems.size(); i++) {
				SGItem bsgItem = bsgItems.get(i);
				Drawable defaultMarker = TCUtil.boundCenterBottom(TCUtil.getDrawable(getApplicationContext(), i + 1), 0, 0);
				OverlayItem overlayItem = new OverlayItem(toBaiduGeoPont(CG_DATA, bsgItem), bsgItem.name, bsgItem.type);
				overlayItem.setMarker(defaultMarker);
				overlayItems.add(overlayItem);
			}

			// populate has to follow the last add, because it makes the base class read size() and
			// createItem for every item.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return overlayItems.get(i);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		/**
		 * Moves the shared popup to the tapped marker's point, bottom-centred, with x -9 and y set
		 * to minus the marker's height so it sits above the marker. It then shows the marker's
		 * title and returns true to mark the tap as handled.
		 */
		@Override
		protected boolean onTap(int i) {
			setFocus(overlayItems.get(i));

			GeoPoint point = overlayItems.get(i).getPoint();

			TextView nameText = ((TextView) mPopView.findViewById(R.id.nameText));
			nameText.setText(overlayItems.get(i).getTitle());
			MapView.LayoutParams geoLayoutParam = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, point,
					MapView.LayoutParams.BOTTOM_CENTER);
			geoLayoutParam.x = -9;
			geoLayoutParam.y = -marker.getIntrinsicHeight();
			bMapView.updateViewLayout(mPopView, geoLayoutParam);
			mPopView.setVisibility(View.VISIBLE);

			return true;
		}

		/**
		 * Every tap on the map hides the popup before the base class handles the tap.
		 */
		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			mPopView.setVisibility(View.GONE);
			return super.onTap(point, mapView);
		}

	}

}
