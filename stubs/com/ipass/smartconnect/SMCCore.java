/*
 * Stand-in for the iPass SmartConnect SDK's entry point (com.ipass.smartconnect.SMCCore), which no
 * registry serves. It keeps the SDK's activation state for this app.
 */
package com.ipass.smartconnect;

import android.content.Context;

public class SMCCore {
    private static Context context;

    public static void initialize(String sdkKey, Context ctx) throws SMCException {
        if (sdkKey == null || sdkKey.isEmpty()) throw new SMCException("no SDK key");
        context = ctx.getApplicationContext();
    }

    public static String getActivationStatus() {
        return context == null ? "NOT_INITIALIZED" : "INITIALIZED";
    }

    public static void extractLogs() throws SMCException {
        throw new SMCException("no logs collected");
    }
}
