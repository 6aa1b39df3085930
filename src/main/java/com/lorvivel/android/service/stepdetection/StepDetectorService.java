/*
 * Base for step detectors. On each start command it checks the subclass's sensor and the enabled
 * flag for its detector type, then lets the subclass start detection. Subclasses report steps
 * through incrementSteps, which keeps a running count and broadcasts it to this app's package. The
 * count lives in the service instance and is reset in onCreate.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.service.BaseService;

public abstract class StepDetectorService extends BaseService {
    private int stepCount = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        stepCount = 0;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (isSensorAvailable()) {
            if (StepDetectionHelper.isDetectorEnabled(this, getDetectorType())) {
                startDetection();
            }
        } else {
            broadcastSensorUnavailable();
        }
        return START_STICKY;
    }

    protected void incrementSteps() {
        stepCount++;
        broadcastStepsChanged();
    }

    private void broadcastStepsChanged() {
        Intent intent = new Intent("com.steps.STEPS_CHANGED");
        intent.putExtra("step_detector_type", getDetectorType());
        // The total since onCreate is sent, not a delta; after three steps, num_of_steps is 3.
        intent.putExtra("num_of_steps", stepCount);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        onStepsBroadcast();
    }

    protected void broadcastSensorUnavailable() {
        Intent intent = new Intent("com.steps.SENSOR_NOT_AVAILABLE");
        intent.putExtra("step_detector_type", getDetectorType());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    protected abstract void startDetection();

    protected abstract void stopDetection();

    protected abstract int getDetectorType();

    protected abstract boolean isSensorAvailable();

    public class LocalBinder extends Binder {

    }

    protected abstract void onStepsBroadcast();
}
