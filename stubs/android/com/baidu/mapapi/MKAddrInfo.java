// Stand-in for the Baidu map SDK's MKAddrInfo (com.baidu.mapapi, 1.x): an address search answer. The stand-in's
// search runs no address search, so it holds nothing.
package com.baidu.mapapi;

public class MKAddrInfo {
}
