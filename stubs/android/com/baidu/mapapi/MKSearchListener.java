// Stand-in for the Baidu map SDK's MKSearchListener (com.baidu.mapapi, 1.x): MKSearch's answers, on the main thread.
// error 0 means a result came; otherwise the result is null.
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetPoiResult(MKPoiResult result, int type, int error);

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

	void onGetTransitRouteResult(MKTransitRouteResult result, int error);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

	void onGetAddrResult(MKAddrInfo result, int error);
}
