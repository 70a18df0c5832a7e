package com.tc.logic;

import android.content.Context;

import java.util.Properties;

/** A POI's rating from the rating service: how many marks, and their average (0-10). */
public class CGMarkData {

    public int markCount;
    public float avgerageMark;

    /** Null when the call fails. */
    public static CGMarkData cgMark(Context context, String application, String type, int poiId) {
        Properties answer = ServiceCall.post(context, "mark",
                "application", application, "type", type, "poi", String.valueOf(poiId));
        try {
            CGMarkData data = new CGMarkData();
            data.markCount = Integer.parseInt(answer.getProperty("markCount"));
            data.avgerageMark = Float.parseFloat(answer.getProperty("avgerageMark"));
            return data;
        } catch (RuntimeException e) { // no answer, or one without the numbers
            return null;
        }
    }
}
