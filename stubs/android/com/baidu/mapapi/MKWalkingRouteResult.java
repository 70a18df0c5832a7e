// Stand-in for the Baidu map SDK's MKWalkingRouteResult (com.baidu.mapapi, 1.x): the answer to a walking search.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKWalkingRouteResult {
	final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();
	MKPlanNode start;

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}

	public MKPlanNode getStart() {
		return start;
	}
}
