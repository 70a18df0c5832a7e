/*
 * Service with no binding interface: onBind returns null, onCreate only calls the superclass, and
 * the two public static audio flags hold process-wide state.
 */
package com.tc.sg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SGService extends Service {
    private static final String TAG = SGService.class.getSimpleName();
    
    public static boolean hasSetIsAudioSupport = false;
    public static boolean isAudioSupport;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
