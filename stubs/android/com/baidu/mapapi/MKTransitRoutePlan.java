// Stand-in for the Baidu map SDK's MKTransitRoutePlan (com.baidu.mapapi, 1.x): one public-transport plan (walk,
// rides, walk), its steps and path; TransitOverlay shows it.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRoutePlan {
	final List<MKStep> steps = new ArrayList<MKStep>();
	final List<GeoPoint> path = new ArrayList<GeoPoint>();
	GeoPoint start, end;
	int transfers;
	int minutes;
}
