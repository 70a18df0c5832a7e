// Stand-in for the Baidu map SDK's MKStep (com.baidu.mapapi, 1.x): one instruction of a route, at the point where
// it begins.
package com.baidu.mapapi;

public class MKStep {
	private final GeoPoint point;
	private final String content;

	MKStep(GeoPoint point, String content) {
		this.point = point;
		this.content = content;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getContent() {
		return content;
	}
}
