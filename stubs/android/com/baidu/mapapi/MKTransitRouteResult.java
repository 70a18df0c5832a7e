// Stand-in for the Baidu map SDK's MKTransitRouteResult (com.baidu.mapapi, 1.x): the answer to a transit search,
// its plans ordered by the search's transit policy.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRouteResult {
	final List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();
	MKPlanNode start;

	public MKTransitRoutePlan getPlan(int index) {
		return plans.get(index);
	}

	public MKPlanNode getStart() {
		return start;
	}
}
