/*
 * Builds a broadcast PendingIntent carrying the request code and hands it to AlarmManager. The
 * last scheduled intent is kept in this object, so cancel works only on the instance that called
 * schedule.
 */
package com.lorvivel.android.authentication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm that retries the push request below API 21: in 3 minutes it broadcasts
 * "action.alarm.retry_push_request" with the request code, which PushRequestReceiver handles.
 */
public class PushRequestAlarm {

    private final Context context;
    /**
     * Set by schedule and cleared by cancel; null means no alarm is known to this instance.
     */
    private PendingIntent pendingIntent;

    public PushRequestAlarm(Context context) {
        this.context = context;
    }

    public void schedule(Context context, String code) {
        Intent intent = new Intent("action.alarm.retry_push_request").setPackage(context.getPackageName());
        intent.putExtra("REQUEST_CODE", code);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new
        // schedule updates the extra and replaces the pending alarm instead of adding a second
        // one.
        pendingIntent = PendingIntent.getBroadcast(context, 123321, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 180000L, pendingIntent);
    }

    public void cancel() {
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent = null;
        }
    }
}
