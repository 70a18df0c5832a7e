// Stand-in for the Baidu map SDK's MKRoute (com.baidu.mapapi, 1.x): a walking or driving route, its steps and the
// path drawn between them.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	final List<MKStep> steps = new ArrayList<MKStep>();
	final List<GeoPoint> path = new ArrayList<GeoPoint>();

	public int getNumSteps() {
		return steps.size();
	}

	public MKStep getStep(int index) {
		return steps.get(index);
	}
}
