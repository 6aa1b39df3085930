/*
 * Runs as an IntentService that logs each trigger time and then restarts activity-recognition
 * registration and location tracking for LorvivelService. The work runs on the IntentService
 * worker thread, and activity registration is restarted before location is checked.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.sync.ActivityRecognitionService;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.ServiceRestarterAlarm;

import java.util.Calendar;

public class ActivityLocationWatchdogIntentService extends IntentService {
    public ActivityLocationWatchdogIntentService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor, so this one supplies the worker
     * thread name itself.
     */
    public ActivityLocationWatchdogIntentService() {
        super(ActivityLocationWatchdogIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        long now = Calendar.getInstance().getTimeInMillis();
        EventLogger.getInstance(getApplicationContext()).log("Location",
                    "ActivityLocationWatchdogIntentService:onHandleIntent(): occurred at: " + now);

        // Both restarts name LorvivelService as the component they concern.
        ActivityRecognitionService.restartActivityRegistration(this, LorvivelService.class);
        ServiceRestarterAlarm.restartLocationIfNecessary(this, LorvivelService.class);

    }
}
