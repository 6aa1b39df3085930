package com.lorvivel.sync;

import android.content.Context;

/**
 * The SDK's usage tracking: each event is an entry in the SDK's own log (EventLogger), nothing
 * more.
 */
public class UsageTracker {

    private static UsageTracker instance;

    protected UsageTracker() {
    }

    public static synchronized UsageTracker getInstance() {
        if (instance == null) {
            instance = new UsageTracker();
        }
        return instance;
    }

    /**
     * The host app started the embedded SDK.
     */
    public void trackEvent(Context context) {
        trackEvent(context, "Sdk", "Sdk Started", context.getPackageName());
    }

    public void trackEvent(Context context, String category, String action, String label) {
        EventLogger.getInstance(context).logEvent("Usage", category + " / " + action + " / " + label);
    }

    /**
     * With a value that details the label (e.g. the device a call named).
     */
    public void trackEvent(Context context, String category, String action, String label, String value) {
        trackEvent(context, category, action, label + " / " + value);
    }
}
