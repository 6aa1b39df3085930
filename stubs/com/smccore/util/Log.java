/*
 * Stand-in for the iPass SmartConnect SDK's logger (com.smccore.util.Log), which no registry serves.
 * It writes to Android's log at or above the level set with setLogLevel and, once createInstance
 * enabled it, keeps those lines as the SDK's log (the last MB), which SMCCore.extractLogs writes to
 * Logs.zip.
 */
package com.smccore.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Log {
    private static int level = android.util.Log.VERBOSE;
    private static boolean keep;
    private static final StringBuilder kept = new StringBuilder();

    public static void createInstance(Context context, boolean enabled) {
        keep = enabled;
    }

    /** Writes the lines kept so far to Logs.zip at the root of external storage; null if none. */
    public static synchronized File extract() throws IOException {
        if (kept.length() == 0) return null;
        File zip = new File(Environment.getExternalStorageDirectory(), "Logs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("smc.log"));
            out.write(kept.toString().getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private static synchronized void keep(String level, String tag, String msg) {
        if (!keep) return;
        kept.append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        if (kept.length() > 1 << 20) kept.delete(0, kept.length() / 2);
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level > android.util.Log.DEBUG) return;
        android.util.Log.d(tag, String.valueOf(msg));
        keep("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level > android.util.Log.INFO) return;
        android.util.Log.i(tag, String.valueOf(msg));
        keep("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
        keep("E", tag, msg);
    }
}
