/*
 * Keeps a small state machine per sensor stream. aboveThreshold arms on a peak and re-arms only
 * after the magnitude drops below gravity, while lastStepTimestamp spaces steps apart. With
 * threshold left at its initial 0, every reading arms it, so setThreshold matters before
 * registration.
 */
package com.lorvivel.android.service.stepdetection;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Finds steps in accelerometer readings: a step is a peak of the acceleration magnitude above the
 * threshold, after the magnitude has fallen back below gravity, at least 250 ms after the last
 * step.
 */
public class StepSensorListener implements SensorEventListener {

    private static final long MIN_STEP_INTERVAL_NS = 250L * 1000 * 1000;

    private StepCallback stepCallback;
    private float threshold;
    private boolean aboveThreshold;
    /**
     * Long.MIN_VALUE marks that no step has been counted yet, so the first peak always counts and
     * nothing is subtracted from the sentinel.
     */
    private long lastStepTimestamp = Long.MIN_VALUE;

    public void setStepCallback(StepCallback stepCallback) {
        this.stepCallback = stepCallback;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The magnitude includes gravity, about 9.81 at rest; e.g. a reading (3, 4, 10.5) gives
        // about 11.63, which is above the default 11.5.
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (!aboveThreshold && magnitude > threshold) {
            aboveThreshold = true;
            // Event timestamps are in nanoseconds; a peak 200 ms after the last step still sets
            // aboveThreshold but is neither counted nor recorded.
            if (lastStepTimestamp == Long.MIN_VALUE || event.timestamp - lastStepTimestamp >= MIN_STEP_INTERVAL_NS) {
                lastStepTimestamp = event.timestamp;
                if (stepCallback != null) {
                    stepCallback.onStep();
                }
            }
        } else if (aboveThreshold && magnitude < SensorManager.GRAVITY_EARTH) {
            aboveThreshold = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
