package com.lorvivel.android.service.stepdetection;

import android.content.Context;

import com.lorvivel.sync.AuthManager;

/**
 * Settings of the custom step detectors.
 */
public class StepDetectionHelper {

    /**
     * The acceleration magnitude (m/s^2, gravity included) that a step's peak passes.
     */
    private static final float DEFAULT_THRESHOLD = 11.5f;

    /**
     * The custom detectors (1: accelerometer, 2: accelerometer with a wake lock) run only when the
     * host app turned custom step detection on.
     */
    public static boolean isDetectorEnabled(Context context, int detectorType) {
        return (detectorType == 1 || detectorType == 2) && AuthManager.getInstance(context).isCustomStepDetectionEnabled();
    }

    public static float getThreshold(Context context) {
        return DEFAULT_THRESHOLD;
    }
}
