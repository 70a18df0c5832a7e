/*
 * Shows a planned route between two points on a Baidu map and lets the user step through it.
 * onCreate reads the start and end coordinates from the intent and builds the plan nodes. It then
 * starts a walking search when TCUtil.getDistance gives under 2000, and a time-first transit
 * search otherwise. The search listener passes walking and driving results to updateRoute and
 * transit results to updateTransit, and a failed transit search falls back to driving. Both
 * methods swap the overlay in, reset stepIndex and call updateStep; the next and previous buttons
 * also call it to move the popup and the routeText caption from step to step.
 */
package com.tc.plan;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.ItemizedOverlay.OnFocusChangeListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MapView.LayoutParams;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.tc.TCUtil;
import com.tc.cg.CGBaseBaiduActivity;
import com.touchchina.cityguide.R;

import java.util.Collections;

/**
 * One click listener serves the back, location, step and policy views, and onClick dispatches on
 * the view id.
 */
public class PlanRouteMapActivity extends CGBaseBaiduActivity implements OnClickListener {
	private static final String TAG = PlanRouteMapActivity.class.getSimpleName();

	/**
	 * Intent extra keys for the start and end coordinates; onCreate reads them with getInt, so a
	 * missing key gives 0, and the intent must carry extras because getExtras() is dereferenced
	 * directly.
	 */
	public static final String KEY_START_SG_LAT = "start_sg_lat";
	public static final String KEY_START_SG_LON = "start_sg_lon";
	public static final String KEY_END_SG_LAT = "end_sg_lat";
	public static final String KEY_END_SG_LON = "end_sg_lon";

	private MapView bMapView;
	private ImageView backButton,  nextButton, previousButton, locationIcon;
	private LinearLayout locationLayout;
	private TextView locationText ,routeText;
	private MyLocationOverlay myLocationOverlay;
	// my-location was on when the screen paused; onResume turns it on again
	private boolean myLocationPaused;
	private RadioGroup radioGroup;
	private RadioButton transitFirstButton, timeFirstButton;
	/**
	 * One bubble view, added to bMapView in onCreate; updateStep and the focus listeners re-anchor
	 * it at a step point with updateViewLayout and set its nameText.
	 */
	private View mPopView;
	private TransitOverlay transitOverlay;
	/**
	 * updateRoute sets this and clears transitOverlay, and updateTransit does the reverse, so at
	 * most one of the two is set at a time; updateStep and the focus listeners branch on which one
	 * it is.
	 */
	private MKRoute route;
	private MKSearch mSearch;
	private GeoPoint startGeoPoint, endGeoPoint;
	/**
	 * Built in onCreate before the first search; the policy buttons and the driving fallback in
	 * the search listener reuse the same nodes.
	 */
	private MKPlanNode startNode, endNode;

	/**
	 * Current position for the step buttons: an index into the route steps (0 to numSteps-1) or
	 * into the transit items (1 to size-2). updateStep pulls it back into range after each change.
	 */
	private int stepIndex;
	/**
	 * Result of TCUtil.getDistance between start and end; every search choice compares it with
	 * 2000 to pick walking over transit.
	 */
	private double distance;

	private void updateLocation(Location loc) {
		if (loc != null && myLocationOverlay.isMyLocationEnabled())
			myLocationOverlay.enableMyLocation();
	}

	/**
	 * Replaces whatever is on the map with a walking or driving route, centres on start at the
	 * first step, and lets a tap on a route marker show that marker's title in the popup.
	 */
	private void updateRoute(final MKRoute newRoute, GeoPoint start) {
		this.route = newRoute;
		this.transitOverlay = null;
		stepIndex = 0;

		// The transit overlay is cleared above, so updateStep takes only its route branch until
		// updateTransit sets it again.
		RouteOverlay routeOverlay = new RouteOverlay(PlanRouteMapActivity.this,
				bMapView);
		routeOverlay.setData(newRoute);

		routeOverlay.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChanged(ItemizedOverlay overlay,
					OverlayItem newFocus) {
				Log.i(TAG, "onFocusChanged");
				if (newFocus != null) {
					GeoPoint stepPoint = newFocus.getPoint();
					// A focused item counts only when both E6 coordinates exactly equal a step
					// point. The popup then shows the item's title. stepIndex is left as it was,
					// so the buttons carry on from their own position.
					for (int i = 0; i < route.getNumSteps(); i++) {
						GeoPoint point = route.getStep(i).getPoint();

						if (point.getLatitudeE6() != stepPoint.getLatitudeE6() ||
									point.getLongitudeE6() != stepPoint.getLongitudeE6()) {
							continue;
						}
						mPopView.setVisibility(View.GONE);
						String content = newFocus.getTitle();
						((TextView) mPopView.findViewById(R.id.nameText)).setText(content);
						LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
								stepPoint,
								LayoutParams.BOTTOM_CENTER);
						bMapView.updateViewLayout(mPopView,
								layoutParam);

						mPopView.setVisibility(View.VISIBLE);
						bMapView.getController().animateTo(stepPoint);
						routeText.requestFocus();
						break;
					}

				}
			}
		});

		// An earlier route and its focus listener leave the map; my location stays.
		bMapView.getOverlays().retainAll(Collections.singleton(myLocationOverlay));
		bMapView.getOverlays().add(routeOverlay);
		bMapView.invalidate();

		// Three levels below the maximum, the same zoom updateTransit uses; onCreate starts at the
		// maximum.
		bMapView.getController().setZoom(bMapView.getMaxZoomLevel() - 3);
		bMapView.getController().animateTo(start);

		updateStep();
	}
	
	/**
	 * Clamps stepIndex to the shown route or transit overlay, swaps the button images to the _n
	 * variants at the ends, then moves the popup and routeText to that step. With neither route
	 * nor overlay set, it does nothing.
	 */
	private  void updateStep() {
		if(route != null) {

			// Example: with 5 steps, a next tap at index 4 gives 5, which is pulled back to 4; a
			// previous tap at 0 gives -1, which becomes 0.
			if (stepIndex <= 0) {
				stepIndex = 0;
				previousButton.setImageResource(R.drawable.left_route_n);
				nextButton.setImageResource(R.drawable.right_route_s);
			} else if (stepIndex >= route.getNumSteps() - 1) {
				stepIndex = route.getNumSteps() - 1;
				previousButton.setImageResource(R.drawable.left_route_s);
				nextButton.setImageResource(R.drawable.right_route_n);
			} else {
				previousButton.setImageResource(R.drawable.left_route_s);
				nextButton.setImageResource(R.drawable.right_route_s);
			}

			GeoPoint point = route.getStep(stepIndex).getPoint();
			String content = route.getStep(stepIndex).getContent();
			((TextView) mPopView.findViewById(R.id.nameText)).setText(content);
			LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					point,
					LayoutParams.BOTTOM_CENTER);
			bMapView.updateViewLayout(mPopView,
					layoutParam);

			mPopView.setVisibility(View.VISIBLE);
			bMapView.getController().animateTo(point);
			routeText.requestFocus();

			routeText.setText(content);
		}

		if(transitOverlay != null) {
			// transit overlays: first and last items are the start and end markers
			if (stepIndex <= 1) {
				stepIndex = 1;
				previousButton.setImageResource(R.drawable.left_route_n);
				nextButton.setImageResource(R.drawable.right_route_s);
			} else if (stepIndex >= transitOverlay.size() - 2) {
				stepIndex = transitOverlay.size() - 2;
				previousButton.setImageResource(R.drawable.left_route_s);
				nextButton.setImageResource(R.drawable.right_route_n);
			} else {
				previousButton.setImageResource(R.drawable.left_route_s);
				nextButton.setImageResource(R.drawable.right_route_s);
			}
			GeoPoint point = transitOverlay.getItem(stepIndex).getPoint();
			String content = transitOverlay.getItem(stepIndex).getTitle();
			((TextView) mPopView.findViewById(R.id.nameText)).setText(content);

			LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					point,
					LayoutParams.BOTTOM_CENTER);
			bMapView.updateViewLayout(mPopView,
					layoutParam);
			mPopView.setVisibility(View.VISIBLE);
			bMapView.getController().animateTo(point);
			routeText.requestFocus();
			routeText.setText(content);

		}

	}

	/**
	 * Shows the first transit plan in place of any earlier overlay and starts at item 1, the first
	 * item after the start marker. A tap on a marker shows that marker's title in the popup.
	 */
	private void updateTransit(MKTransitRoutePlan plan, GeoPoint start) {
		stepIndex = 1;
		route = null;
		transitOverlay = new TransitOverlay(this, bMapView);
		transitOverlay.setData(plan);

		transitOverlay.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChanged(ItemizedOverlay overlay,
					OverlayItem newFocus) {
				Log.i(TAG, "onFocusChanged");
				if (newFocus != null) {
					GeoPoint stepPoint = newFocus.getPoint();
					// Steps of a walking or driving route are matched first, and a match returns
					// here before the transit items are checked. updateTransit clears route, so
					// none are left to match while this overlay is shown.
					if (route != null) {
						for (int i = 0; i < route.getNumSteps(); i++) {
							GeoPoint point = route.getStep(i).getPoint();

							if (point.getLatitudeE6() != stepPoint.getLatitudeE6() ||
									point.getLongitudeE6() != stepPoint
											.getLongitudeE6()) {
								continue;
							}
							mPopView.setVisibility(View.GONE);
							String content = newFocus.getTitle();
							((TextView) mPopView.findViewById(R.id.nameText))
									.setText(content);
							LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
									stepPoint,
									LayoutParams.BOTTOM_CENTER);
							bMapView.updateViewLayout(
									mPopView, layoutParam);

							mPopView.setVisibility(View.VISIBLE);
							bMapView.getController().animateTo(stepPoint);
							routeText.requestFocus();
							return;
						}
					}

					if (transitOverlay != null) {
						// The loop runs from 1 to size-2, so taps on the start and end markers
						// never open the popup.
						for (int i = 1; i < transitOverlay.size() - 1; i++) {
							GeoPoint point = transitOverlay.getItem(i).getPoint();

							if (point.getLatitudeE6() != stepPoint.getLatitudeE6() ||
									point.getLongitudeE6() != stepPoint
											.getLongitudeE6()) {
								continue;
							}
							mPopView.setVisibility(View.GONE);
							String content = newFocus.getTitle();
							((TextView) mPopView.findViewById(R.id.nameText))
									.setText(content);
							LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
									stepPoint,
									LayoutParams.BOTTOM_CENTER);
							bMapView.updateViewLayout(
									mPopView, layoutParam);

							mPopView.setVisibility(View.VISIBLE);
							bMapView.getController().animateTo(stepPoint);
							routeText.requestFocus();
							break;
						}
					}
				}
			}
		});

		bMapView.getOverlays().retainAll(Collections.singleton(myLocationOverlay));
		bMapView.getOverlays().add(transitOverlay);
		bMapView.invalidate();

		bMapView.getController().setZoom(bMapView.getMaxZoomLevel() - 3);
		bMapView.getController().animateTo(start);
		
		updateStep();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.locationLayout:
			// Toggles location tracking and recolours the location text and icon: white with
			// locate_n when off, 0xff0094ff with locate_s when on.
			if (myLocationOverlay.isMyLocationEnabled()) {
				myLocationOverlay.disableMyLocation();
				locationText.setTextColor(Color.WHITE);
				locationIcon.setImageResource(R.drawable.locate_n);
			} else {
				locationText.setTextColor(0xff0094ff);
				locationIcon.setImageResource(R.drawable.locate_s);
				myLocationOverlay.enableMyLocation();

				// Once the first fix after enabling arrives, the map pans to it a single time;
				// later fixes do not move the map.
				myLocationOverlay.runOnFirstFix(new Runnable() {
					public void run() {
						bMapView.getController().animateTo(
								myLocationOverlay.getMyLocation());
					}
				});
			}
			break;
		case R.id.timeFirstButton:
			transitFirstButton.setTextColor(getResources().getColor(R.color.plan_route_map_text));
			timeFirstButton.setTextColor(Color.WHITE);
			// Same threshold as onCreate: under 2000, a walking search runs instead and the
			// transit policy is not changed.
			if(distance < 2000)	{
				Log.i(TAG, "walkingSearch : " + distance);
				mSearch.walkingSearch(CG_DATA.CG_NAME, startNode, null, endNode);
				break;
			}
			Log.i(TAG, "setTransitPolicy : " + distance);
			// transit policy: time first
			mSearch.setTransitPolicy(MKSearch.EBUS_TIME_FIRST);
			if(-1 == mSearch.transitSearch(CG_DATA.CG_NAME, startNode, endNode))	{
				Log.i(TAG, "drivingSearch : "  + distance);
			}
			break;
		case R.id.transitFirstButton:
			transitFirstButton.setTextColor(Color.WHITE);
			timeFirstButton.setTextColor(getResources().getColor(R.color.plan_route_map_text));
			if(distance < 2000)	{
				Log.i(TAG, "walkingSearch : " + distance);
				// Unlike the time-first case, CG_DATA.CG_NAME is given as the start city here as
				// well.
				mSearch.walkingSearch(CG_DATA.CG_NAME, startNode, CG_DATA.CG_NAME, endNode);
				break;
			}
			// transit policy: fewest transfers
			mSearch.setTransitPolicy(MKSearch.EBUS_TRANSFER_FIRST);
			Log.i(TAG, "transitSearch : "  +distance);
			if(-1 == mSearch.transitSearch(CG_DATA.CG_NAME,  startNode, endNode))	{
				Log.i(TAG, "drivingSearch : "  +distance);
			}
			break;
		case R.id.nextButton:
			// updateStep clamps the index, so repeated taps past the last step stay on it.
			stepIndex++;
			updateStep();
			break;
		case R.id.previousButton:
			stepIndex--;
			updateStep();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_plan_route_map);
		final Bundle extras = getIntent().getExtras();
		// The two int coordinates per point are converted by toBaiduGeoPont with CG_DATA into the
		// GeoPoints that the search and the distance use.
		startGeoPoint = toBaiduGeoPont(CG_DATA, extras.getInt(KEY_START_SG_LAT), extras.getInt(KEY_START_SG_LON));
		endGeoPoint = toBaiduGeoPont(CG_DATA, extras.getInt(KEY_END_SG_LAT), extras.getInt(KEY_END_SG_LON));

		bMapView = (MapView) findViewById(R.id.bMapView);
		bMapView.setBuiltInZoomControls(true);
		bMapView.setDrawOverlayWhenZooming(true);
		super.initMapActivity(bMapManager);
		
		backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
		locationLayout.setOnClickListener(this);
		previousButton = (ImageView) findViewById(R.id.previousButton);
		previousButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
		routeText = (TextView) findViewById(R.id.routeText);
		
		myLocationOverlay = new MyLocationOverlay(this, bMapView);
		bMapView.getOverlays().add(myLocationOverlay);
		
		locationText = (TextView) findViewById(R.id.locationText);
		locationIcon = (ImageView) findViewById(R.id.locationIcon);
		transitFirstButton = (RadioButton) findViewById(R.id.transitFirstButton);
		transitFirstButton.setOnClickListener(this);
		timeFirstButton = (RadioButton) findViewById(R.id.timeFirstButton);
		timeFirstButton.setOnClickListener(this);
		
		mPopView = super.getLayoutInflater().inflate(R.layout.pop_view, null);
		// Placed with no point at TOP_LEFT and hidden just below, until updateStep or a focus
		// change anchors it at a step.
		bMapView.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				null, MapView.LayoutParams.TOP_LEFT));
		bMapView.getController().setZoom(bMapView.getMaxZoomLevel());
		mPopView.setVisibility(View.GONE);

		// 搜索初始化
		mSearch = new MKSearch();
		// Results arrive through this listener, so it must be registered before any search is
		// started later in onCreate or from the buttons.
		mSearch.init(bMapManager, new MKSearchListener() {
			
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
				if(error ==0 && res != null)	{
					// Only the first route of the first plan is shown; other plans are ignored,
					// and an error or null result leaves the map as it was.
					updateRoute(res.getPlan(0).getRoute(0), res.getStart().pt);
				}
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
				if(error ==0 && res != null)	{
					 updateTransit(res.getPlan(0), res.getStart().pt);
					
				} else {
					Log.i(TAG, "aaaaaaaaaaaaaaaaaa");
					// no transit result: fall back to a driving route
					mSearch.setDrivingPolicy(0);
					mSearch.drivingSearch(null, startNode, null, endNode);
				}
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				if(error ==0 && res != null)	{
					updateRoute(res.getPlan(0).getRoute(0), res.getStart().pt);
				}
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}
		});

		// The starting colours mark time-first as selected, matching the transit policy used by
		// the search below.
		timeFirstButton.setTextColor(Color.WHITE);
		transitFirstButton.setTextColor(getResources().getColor(R.color.plan_route_map_text));
		
		// The nodes must hold their points before the search below and before any button click,
		// since every search call reads them.
		startNode = new MKPlanNode();
		startNode.pt = startGeoPoint;
		endNode = new MKPlanNode();
		endNode.pt = endGeoPoint;
		
		// E6 integers are divided by 1E6 to give degrees; for example, a latitudeE6 of 39915000
		// becomes 39.915.
		distance = TCUtil.getDistance(startGeoPoint.getLatitudeE6()/ 1E6, startGeoPoint.getLongitudeE6()/ 1E6,
				endGeoPoint.getLatitudeE6()/ 1E6, endGeoPoint.getLongitudeE6()/ 1E6);

		if(distance < 2000)	{
			Log.i(TAG, "walkingSearch : " + distance);
			mSearch.walkingSearch(CG_DATA.CG_NAME, startNode, null, endNode);
		} else {
			Log.i(TAG, "setTransitPolicy : " + distance);
			// transit policy: time first
			mSearch.setTransitPolicy(MKSearch.EBUS_TIME_FIRST);
			if(-1 == mSearch.transitSearch(CG_DATA.CG_NAME, startNode, endNode))	{
				Log.i(TAG, "drivingSearch : "  + distance);
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Location updates and the compass are turned off and the map manager is stopped while
		// paused; onResume starts the manager, the compass and location tracking again.
		myLocationPaused = myLocationOverlay.isMyLocationEnabled();
		if (myLocationPaused)
			myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		bMapManager.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bMapManager.start();
		myLocationOverlay.enableCompass();
		// Tracking returns only if it was on at pause, so a user who switched it off with the
		// location button keeps it off.
		if (myLocationPaused)
			myLocationOverlay.enableMyLocation();
	}
}
