/*
 * Stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib): the served versions no
 * longer have the trackEvent call the app makes. It sends nothing; it logs what the app reports.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
        Log.i("AppsFlyer", "tracking started for " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", (devKey == null ? "(not started) " : "") + eventName + " " + eventValues);
    }
}
