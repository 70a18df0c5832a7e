// Stand-in for the Baidu map SDK's MKPlanNode (com.baidu.mapapi, 1.x): one end of a route search.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
