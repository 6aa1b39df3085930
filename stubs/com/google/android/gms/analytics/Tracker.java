/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): it sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit (see HitBuilders) for the current screen: here it is only logged. */
    public void send(Map<String, String> hit) {
        android.util.Log.i("GA", name + " " + screenName + " " + hit);
    }

    @Override
    public String toString() {
        return "Tracker(" + name + ")";
    }
}
