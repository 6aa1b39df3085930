package com.lorvivel.sync;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers; times are epoch milliseconds in the default time zone.
 */
public class TimeUtils {

    /**
     * A fix time is trusted when it lies within a day of the clock; GPS week rollovers and unset
     * times fall outside.
     */
    public static boolean isTimestampValid(long timestamp) {
        return timestamp > 0 && Math.abs(System.currentTimeMillis() - timestamp) < 24 * 60 * 60 * 1000L;
    }

    /**
     * The wall-clock time of an elapsed-realtime instant, e.g. a fix's getElapsedRealtimeNanos().
     */
    public static long elapsedRealtimeToWallClock(long elapsedRealtimeNanos) {
        return System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1000000L;
    }

    public static boolean isToday(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDate(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }
}
