/*
 * Static registry of the loaded SGData objects, looked up by SG_ID, that can also pause or resume
 * every attached PoiAudio at once.
 */
package com.tc.sg;

import java.util.ArrayList;
import java.util.List;

public class SGDataManager {
	
	private static final String TAG = SGDataManager.class.getSimpleName();

	private static List<SGData> sgDatas = new ArrayList<SGData>();

	/**
	 * 添加数据
	 */
	public static void addSGData(SGData sgData) {
		sgDatas.add(sgData);
	}

	public static SGData getSGData(int sgId) {
		SGData returnData = null;
		// Scans the whole list, so with duplicate ids the last match wins; the result is null when
		// none matches.
		for (int i = 0; i < sgDatas.size(); i++) {
			if (sgId == sgDatas.get(i).SG_ID) {
				returnData = sgDatas.get(i);
			}
		}
		return returnData;
	}
	
	/**
	 * 暂停正在播放的声音
	 */
	public static void pause(){
		if (sgDatas != null && sgDatas.size() > 0) {
			for (int i = 0; i < sgDatas.size(); i++) {
				PoiAudio myAudio = sgDatas.get(i).MY_AUDIO;
				// Entries without audio, or whose audio is not playing, are skipped.
				if (myAudio != null && myAudio.isPlaying()) {
					myAudio.pause();
				}
			}
		}
	}
	
	/**
	 * 恢复播放声音
	 */
	public static void play(){
		if (sgDatas != null && sgDatas.size() > 0) {
			for (int i = 0; i < sgDatas.size(); i++) {
				PoiAudio myAudio = sgDatas.get(i).MY_AUDIO;
				// Starts every attached audio that is not playing, not only those that pause
				// stopped.
				if (myAudio != null && !myAudio.isPlaying()) {
					myAudio.start();
				}
			}
		}
	}

	public static void removeSGData(SGData sgData) {
		for (int i = 0; i < sgDatas.size(); i++) {
			// Removes only the first entry with the same id, then stops.
			if (sgData.SG_ID == sgDatas.get(i).SG_ID) {
				sgDatas.remove(i);
				break;
			}
		}
	}

}
