package com.tc.logic;

import android.content.Context;

import java.util.Properties;

/** Logs this install's (registered) user in to an application with the user service. */
public class UserLoginData {

    public String status;

    /** Null when the call fails or the user is unknown to the service. */
    public static UserLoginData userLogin(Context context, String application) {
        Properties answer = ServiceCall.post(context, "login",
                "application", application, "user", ServiceCall.user(context));
        if (answer == null) {
            return null;
        }
        UserLoginData data = new UserLoginData();
        data.status = answer.getProperty("status");
        return data;
    }
}
