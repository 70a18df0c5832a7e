// Stand-in for the Baidu map SDK's BMapManager (com.baidu.mapapi, 1.x): the engine an activity starts and stops.
// The stand-in's maps and searches run in the app itself, so there is nothing to start, and it needs no map key
// and checks none.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	/** The key is not checked (the stand-in takes none); the listener may be null. */
	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
