package com.tc.logic;

import android.content.Context;

import java.util.Properties;

/** Registers this install's user for an application with the user service. */
public class UserRegisterData {

    public String status;

    /** Null when the call fails. */
    public static UserRegisterData userRegister(Context context, String application) {
        Properties answer = ServiceCall.post(context, "register",
                "application", application, "user", ServiceCall.user(context));
        if (answer == null) {
            return null;
        }
        UserRegisterData data = new UserRegisterData();
        data.status = answer.getProperty("status");
        return data;
    }
}
