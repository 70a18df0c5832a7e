package com.tc.logic;

import android.content.Context;
import android.location.Location;

import java.util.Properties;

/** Sends the user's position for an application to the user service. */
public class UserPositionData {

    public String status;

    /** Null when there is no location or the call fails. */
    public static UserPositionData userPosition(Context context, String application, Location location) {
        if (location == null) {
            return null;
        }
        Properties answer = ServiceCall.post(context, "position",
                "application", application, "user", ServiceCall.user(context),
                "lat", String.valueOf(location.getLatitude()),
                "lon", String.valueOf(location.getLongitude()));
        if (answer == null) {
            return null;
        }
        UserPositionData data = new UserPositionData();
        data.status = answer.getProperty("status");
        return data;
    }
}
