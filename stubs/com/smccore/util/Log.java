/*
 * Stand-in for the iPass SmartConnect SDK's logger (com.smccore.util.Log), which no registry serves.
 * It writes to Android's log at or above the level set with setLogLevel.
 */
package com.smccore.util;

import android.content.Context;

public class Log {
    private static int level = android.util.Log.VERBOSE;

    public static void createInstance(Context context, boolean enabled) {
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level <= android.util.Log.DEBUG) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (level <= android.util.Log.INFO) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
