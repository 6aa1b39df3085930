package com.lorvivel.android.object.wakeup;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.sync.RecognizedActivity;

/**
 * Finds the user's morning wake-up in what the collectors report: a moving activity from activity
 * recognition, or a minute with steps. The first one in the morning window of a day without a
 * wake-up is handled as the wake-up.
 */
public class WakeUpActivityHandler extends WakeupBase {

    private static WakeUpActivityHandler instance;

    public static synchronized WakeUpActivityHandler getInstance() {
        if (instance == null) {
            instance = new WakeUpActivityHandler();
        }
        return instance;
    }

    public void onActivityDetected(Context context, RecognizedActivity activity) {
        if (isMoving(activity.activityType) && isWakeupNeeded(context)) {
            handleWakeup(context, activity);
        }
    }

    public void onStepsDetected(Context context, int steps) {
        if (steps > 0 && isWakeupNeeded(context)) {
            handleWakeup(context, new RecognizedActivity(context, DetectedActivity.WALKING, 100, "steps"));
        }
    }

    private static boolean isMoving(int activityType) {
        return activityType != DetectedActivity.STILL && activityType != DetectedActivity.TILTING
                && activityType != DetectedActivity.UNKNOWN;
    }
}
