// Stand-in for the Baidu map SDK's MKRoutePlan (com.baidu.mapapi, 1.x): one plan of a walking or driving answer.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKRoutePlan {
	final List<MKRoute> routes = new ArrayList<MKRoute>();

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
