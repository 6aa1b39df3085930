/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): it sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final String name;

    Tracker(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Tracker(" + name + ")";
    }
}
