// Stand-in for the Baidu map SDK's MKPoiResult (com.baidu.mapapi, 1.x): a POI search answer. The stand-in's
// search runs no POI search, so it holds nothing.
package com.baidu.mapapi;

public class MKPoiResult {
}
