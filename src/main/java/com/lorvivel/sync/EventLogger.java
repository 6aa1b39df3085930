package com.lorvivel.sync;

import android.content.Context;
import android.util.Log;

import com.lorvivel.android.database.LogsTableHandler;

/**
 * The SDK's log: each entry goes to logcat and to the logs table (source = the tag, content = the
 * message), from where SendLogCommand uploads them. An entry written while another is being written
 * on the same thread (e.g. the database failing to open while storing one) goes to logcat only.
 */
public class EventLogger {

    private static EventLogger instance;

    private final Context context;
    private final ThreadLocal<Boolean> writing = new ThreadLocal<>();

    private EventLogger(Context context) {
        this.context = context;
    }

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void log(String tag, String message) {
        log(tag, message, LogsTableHandler.Category.DebugLog);
    }

    public void logEvent(String tag, String message) {
        log(tag, message, LogsTableHandler.Category.Info);
    }

    public void log(String tag, String message, LogsTableHandler.Category category) {
        Log.i("Lorvivel", tag + ": " + message);
        if (Boolean.TRUE.equals(writing.get())) {
            return;
        }
        writing.set(true);
        try {
            LogsTableHandler.getInstance().addLog(context, category, tag, message);
        } catch (RuntimeException e) {
            Log.w("Lorvivel", "log entry not stored: " + e);
        } finally {
            writing.set(false);
        }
    }

    /**
     * One entry per server request: method, url and whether it succeeded.
     */
    public void logRequestResult(String url, int method, boolean success) {
        log("ApiRequest", methodName(method) + " " + url + (success ? " succeeded" : " failed"));
    }

    private static String methodName(int method) {
        String[] names = {"GET", "POST", "PUT", "DELETE"};
        return method >= 0 && method < names.length ? names[method] : String.valueOf(method);
    }
}
