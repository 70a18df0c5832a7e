// Stand-in for the Baidu map SDK's MKGeneralListener (com.baidu.mapapi, 1.x), the listener type BMapManager.init
// takes. The stand-in has no network or key check to report, so it declares no callbacks.
package com.baidu.mapapi;

public interface MKGeneralListener {
}
