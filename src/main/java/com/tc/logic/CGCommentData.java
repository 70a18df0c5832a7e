package com.tc.logic;

import android.content.Context;

import java.util.Properties;

/**
 * Sends a rating (0-10) and a comment for a POI to the rating service. The answer's status is
 * "OK" on success, with the POI's new mark count and average.
 */
public class CGCommentData {

    public String status;
    public int markCount;
    public float avgerageMark;

    /** Null when the call fails. */
    public static CGCommentData cgComment(Context context, String application, String type,
            int poiId, int mark, String comment) {
        Properties answer = ServiceCall.post(context, "comment",
                "application", application, "type", type, "poi", String.valueOf(poiId),
                "mark", String.valueOf(mark), "comment", comment, "user", ServiceCall.user(context));
        try {
            CGCommentData data = new CGCommentData();
            data.status = answer.getProperty("status");
            data.markCount = Integer.parseInt(answer.getProperty("markCount"));
            data.avgerageMark = Float.parseFloat(answer.getProperty("avgerageMark"));
            return data;
        } catch (RuntimeException e) { // no answer, or one without the numbers
            return null;
        }
    }
}
