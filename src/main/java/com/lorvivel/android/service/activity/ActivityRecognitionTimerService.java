/*
 * Waits until the next whole clock minute after an activity arrives, then starts
 * ActivityRecognitionIntentService with ACTIVITY_TIMER_DONE so that minute's pending activities
 * are flushed. A one-thread scheduled executor runs the delay, and timerRunning allows only one
 * pending timer at a time. Later activities in the same minute therefore schedule nothing new.
 * onDestroy shuts the executor down and clears the flag.
 */
package com.lorvivel.android.service.activity;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.service.BaseService;
import com.lorvivel.sync.RecognizedActivity;
import com.lorvivel.sync.EventLogger;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ActivityRecognitionTimerService extends BaseService {
    /**
     * Set when a timer is scheduled, and cleared when it fires or when the service is destroyed.
     */
    private boolean timerRunning = false;
    private ScheduledExecutorService executor;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service with a null intent, which the branch
        // below logs and passes to the base class.
        int result = START_STICKY;
        if (intent == null) {
            final String errorMessage = getClass().getSimpleName() + " : intent is null";
            EventLogger.getInstance(getApplicationContext()).log("Error", errorMessage);
            result = super.onStartCommand(intent, flags, startId);
        } else {
            final String data = intent.getStringExtra("ACTIVITY_DATA");
            try {
                // A missing or unparsable ACTIVITY_DATA extra throws, gets logged, and no timer is
                // scheduled for this start.
                final RecognizedActivity activity = new RecognizedActivity(getApplicationContext(), new JSONObject(data));
                onActivityData(activity);
            } catch (Exception e) {
                EventLogger.getInstance(getApplicationContext()).log("Exception", e.getMessage());
            }
        }

        return result;
    }

    /**
     * The delay runs to the next minute boundary. For example, at 12:03:42.500 nextMinute is
     * 12:04:00.000, so delta is 17,500 ms.
     */
    private void onActivityData(final RecognizedActivity detectedActivity) {
        if (!timerRunning) {
            final long now = System.currentTimeMillis();
            final long nextMinute = getNextMinuteMillis(now);
            final long delta = nextMinute - now;
            scheduleTimer(delta);
        }
    }

    /**
     * Runs on the executor thread. Clearing the flag first lets the next activity schedule a new
     * timer.
     */
    private void onTimerFired() {
        timerRunning = false;
        final Intent flushIntent = new Intent(getApplicationContext(), ActivityRecognitionIntentService.class);
        flushIntent.putExtra("ACTIVITY_TIMER_DONE", true);
        startService(flushIntent);
    }

    /**
     * Truncates to the whole minute in the default time zone, then adds one minute, so a time
     * exactly on a boundary such as 12:04:00.000 gives 12:05:00.000, a full 60,000 ms delay.
     */
    private long getNextMinuteMillis(final long ts) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);
        return calendar.getTimeInMillis();
    }

    private void scheduleTimer(final long delayMs) {
        timerRunning = true;
        // Created lazily and reused for later timers until onDestroy discards it.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                onTimerFired();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerRunning = false;
        if (executor != null) {
            // shutdownNow cancels a timer that has not fired, so no flush intent is sent, and the
            // pending activities stay in preferences until a later timer flushes them.
            executor.shutdownNow();
            executor = null;
        }
    }
}
