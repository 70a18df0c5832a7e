// Stand-in for the Baidu map SDK's MKSearch (com.baidu.mapapi, 1.x): route searches between two points, computed
// here with no server. Streets are taken as a grid: a walking or driving route goes east/west from the start to
// the end's longitude, then north/south to the end, in steps of up to 500 m (walking) or 2 km (driving), at most
// 4 per street, each with its direction and length. A transit search builds two plans - a metro along the same
// two streets (walk, ride, a transfer at the corner when both streets are over 1 km, ride, walk) and a direct bus
// on the straight line (walk, ride, walk) - and lists them quickest first (EBUS_TIME_FIRST) or fewest transfers
// first (EBUS_TRANSFER_FIRST). There is no transit under 1 km or over 50 km: the answer is then an error. Answers
// come through the listener on the main thread; a search returns 0 when sent, -1 when it cannot be (not
// initialised, a node without a point).
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MKSearch {
	public static final int EBUS_TIME_FIRST = 3;
	public static final int EBUS_TRANSFER_FIRST = 4;

	/** The error a listener gets when no route of the kind exists. */
	static final int ERROR_RESULT_NOT_FOUND = 100;

	private static final double WALK_STEP = 500, DRIVE_STEP = 2000;
	private static final int MAX_STEPS = 4;
	private static final double MIN_TRANSIT = 1000, MAX_TRANSIT = 50000, MIN_RIDE = 1000;
	private static final double STOP_WALK = 400;
	/** Speeds in metres per minute, waits in minutes, stop spacings in metres. */
	private static final double WALK_SPEED = 80, METRO_SPEED = 600, BUS_SPEED = 250;
	private static final int METRO_WAIT = 2, BUS_WAIT = 5, TRANSFER_TIME = 3;
	private static final double METRO_STOP_SPACING = 1200, BUS_STOP_SPACING = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	private int transitPolicy = EBUS_TIME_FIRST;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = manager == null ? null : listener;
		return this.listener != null;
	}

	public int setTransitPolicy(int policy) {
		transitPolicy = policy;
		return 0;
	}

	/** The stand-in's one street grid gives the same route for every driving policy. */
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (!canSearch(start, end)) {
			return -1;
		}
		final MKWalkingRouteResult result = new MKWalkingRouteResult();
		result.start = start;
		MKRoutePlan plan = new MKRoutePlan();
		plan.routes.add(streetRoute(start.pt, end.pt, "步行", WALK_STEP));
		result.plans.add(plan);
		handler.post(new Runnable() {
			public void run() {
				listener.onGetWalkingRouteResult(result, 0);
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (!canSearch(start, end)) {
			return -1;
		}
		final MKDrivingRouteResult result = new MKDrivingRouteResult();
		result.start = start;
		MKRoutePlan plan = new MKRoutePlan();
		plan.routes.add(streetRoute(start.pt, end.pt, "行驶", DRIVE_STEP));
		result.plans.add(plan);
		handler.post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		if (!canSearch(start, end)) {
			return -1;
		}
		double straight = metres(start.pt, end.pt);
		final MKTransitRouteResult result;
		if (straight < MIN_TRANSIT || straight > MAX_TRANSIT) {
			result = null;
		} else {
			result = new MKTransitRouteResult();
			result.start = start;
			result.plans.add(metroPlan(start.pt, end.pt));
			result.plans.add(busPlan(start.pt, end.pt));
			final boolean transfersFirst = transitPolicy == EBUS_TRANSFER_FIRST;
			Collections.sort(result.plans, new Comparator<MKTransitRoutePlan>() {
				public int compare(MKTransitRoutePlan a, MKTransitRoutePlan b) {
					if (transfersFirst && a.transfers != b.transfers) {
						return a.transfers - b.transfers;
					}
					return a.minutes - b.minutes;
				}
			});
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onGetTransitRouteResult(result, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	private boolean canSearch(MKPlanNode start, MKPlanNode end) {
		return listener != null && start != null && end != null && start.pt != null && end.pt != null;
	}

	/** East/west to the end's longitude, then north/south: the corner of the two streets. */
	private static GeoPoint corner(GeoPoint start, GeoPoint end) {
		return new GeoPoint(start.getLatitudeE6(), end.getLongitudeE6());
	}

	private static MKRoute streetRoute(GeoPoint start, GeoPoint end, String verb, double maxStep) {
		MKRoute route = new MKRoute();
		GeoPoint corner = corner(start, end);
		GeoPoint[][] legs = { { start, corner }, { corner, end } };
		for (GeoPoint[] leg : legs) {
			double length = metres(leg[0], leg[1]);
			if (length < 1) {
				continue;
			}
			int parts = (int) Math.min(MAX_STEPS, Math.ceil(length / maxStep));
			for (int i = 0; i < parts; i++) {
				String lead = i > 0 ? "继续" : route.steps.isEmpty() ? "从起点" : "转弯, ";
				route.steps.add(new MKStep(between(leg[0], leg[1], (double) i / parts),
						lead + direction(leg[0], leg[1]) + verb + " " + length(length / parts)));
			}
			route.path.add(leg[0]);
		}
		route.path.add(end);
		route.steps.add(new MKStep(end, "到达终点"));
		return route;
	}

	private static MKTransitRoutePlan metroPlan(GeoPoint start, GeoPoint end) {
		MKTransitRoutePlan plan = newPlan(start, end);
		GeoPoint corner = corner(start, end);
		double across = metres(start, corner), along = metres(corner, end);
		GeoPoint board, alight;
		if (across >= MIN_RIDE && along >= MIN_RIDE) {
			board = towards(start, corner, STOP_WALK);
			alight = towards(end, corner, STOP_WALK);
			walk(plan, start, board, "从起点步行 %s到地铁站");
			ride(plan, board, corner, "乘坐" + line(board, corner) + "地铁", METRO_STOP_SPACING, METRO_SPEED, METRO_WAIT);
			plan.minutes += TRANSFER_TIME;
			plan.transfers++;
			ride(plan, corner, alight, "换乘" + line(corner, alight) + "地铁", METRO_STOP_SPACING, METRO_SPEED, METRO_WAIT);
		} else {
			// one street is short: one line along the long one, the short one walked at the end
			GeoPoint from = across >= along ? start : corner, to = across >= along ? corner : end;
			board = towards(from, to, STOP_WALK);
			alight = towards(to, from, STOP_WALK);
			walk(plan, start, board, "从起点步行 %s到地铁站");
			ride(plan, board, alight, "乘坐" + line(board, alight) + "地铁", METRO_STOP_SPACING, METRO_SPEED, METRO_WAIT);
		}
		walk(plan, alight, end, "下车后步行 %s到达终点");
		return plan;
	}

	private static MKTransitRoutePlan busPlan(GeoPoint start, GeoPoint end) {
		MKTransitRoutePlan plan = newPlan(start, end);
		GeoPoint board = towards(start, end, STOP_WALK), alight = towards(end, start, STOP_WALK);
		walk(plan, start, board, "从起点步行 %s到公交站");
		ride(plan, board, alight, "乘坐直达公交", BUS_STOP_SPACING, BUS_SPEED, BUS_WAIT);
		walk(plan, alight, end, "下车后步行 %s到达终点");
		return plan;
	}

	private static MKTransitRoutePlan newPlan(GeoPoint start, GeoPoint end) {
		MKTransitRoutePlan plan = new MKTransitRoutePlan();
		plan.start = start;
		plan.end = end;
		plan.path.add(start);
		return plan;
	}

	private static void walk(MKTransitRoutePlan plan, GeoPoint from, GeoPoint to, String text) {
		double length = metres(from, to);
		plan.steps.add(new MKStep(from, String.format(text, length(length))));
		plan.path.add(to);
		plan.minutes += (int) Math.ceil(length / WALK_SPEED);
	}

	private static void ride(MKTransitRoutePlan plan, GeoPoint from, GeoPoint to, String what, double stopSpacing,
			double speed, int wait) {
		double length = metres(from, to);
		int stops = Math.max(1, (int) Math.round(length / stopSpacing));
		plan.steps.add(new MKStep(from, what + ", 经过 " + stops + " 站, " + length(length) + "后下车"));
		plan.path.add(to);
		plan.minutes += wait + (int) Math.ceil(length / speed);
	}

	private static String line(GeoPoint from, GeoPoint to) {
		return from.getLatitudeE6() == to.getLatitudeE6() ? "东西向" : "南北向";
	}

	private static String direction(GeoPoint from, GeoPoint to) {
		if (from.getLatitudeE6() == to.getLatitudeE6()) {
			return to.getLongitudeE6() > from.getLongitudeE6() ? "向东" : "向西";
		}
		return to.getLatitudeE6() > from.getLatitudeE6() ? "向北" : "向南";
	}

	private static String length(double metres) {
		return metres < 1000 ? Math.round(metres) + " 米" : String.format("%.1f 公里", metres / 1000);
	}

	/** The point at fraction f of the way from a to b. */
	private static GeoPoint between(GeoPoint a, GeoPoint b, double f) {
		return new GeoPoint((int) Math.round(a.getLatitudeE6() + f * (b.getLatitudeE6() - a.getLatitudeE6())),
				(int) Math.round(a.getLongitudeE6() + f * (b.getLongitudeE6() - a.getLongitudeE6())));
	}

	/** The point the given metres from a towards b (b itself when nearer). */
	private static GeoPoint towards(GeoPoint a, GeoPoint b, double metres) {
		double length = metres(a, b);
		return length <= metres ? b : between(a, b, metres / length);
	}

	/** Great-circle distance in metres. */
	static double metres(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6), lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1, dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
	}
}
