/*
 * Step detector built on the accelerometer. startDetection registers a StepSensorListener whose
 * callback raises the inherited step count, and stopDetection unregisters it. The base class
 * decides when startDetection runs, after checking isSensorAvailable and whether detector type 1
 * is enabled.
 */
package com.lorvivel.android.service.stepdetection;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.sync.EventLogger;

public class CustomStepDetectorService extends StepDetectorService {
    /**
     * Each step the listener reports goes through incrementSteps, which counts it and broadcasts
     * the new total.
     */
    private StepCallback stepCallback = new StepCallback() {
        @Override
        public void onStep() {
            incrementSteps();
        }
    };
    private StepSensorListener sensorListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new CustomBinder();
    }

    @Override
    protected void startDetection() {
        // The listener is built once per service instance and reused, so the threshold read from
        // StepDetectionHelper at the first start stays in effect for later starts.
        if (sensorListener == null){
            sensorListener = new StepSensorListener();
            sensorListener.setStepCallback(stepCallback);
            sensorListener.setThreshold(StepDetectionHelper.getThreshold(this));
        }
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19+ the fourth argument is the maximum report latency in microseconds. A
            // value of 10,000,000 µs lets the sensor batch events for up to 10 seconds before
            // delivering them.
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL,
                    10000000);
        } else {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " startStepsDetection");
    }

    @Override
    protected void stopDetection() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Removes the listener from every sensor it was registered on.
        sensorManager.unregisterListener(sensorListener);
        EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " stopStepsDetection");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The accelerometer listener goes with the service.
        stopDetection();
    }

    @Override
    protected int getDetectorType() {
        // Type 1 tags this detector in the base class's enabled check and in every steps
        // broadcast.
        return 1;
    }

    @Override
    protected boolean isSensorAvailable() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return accelerometer != null;
    }

    /**
     * This detector does no extra work after a steps broadcast.
     */
    @Override
    protected void onStepsBroadcast() {

    }

    public class CustomBinder extends LocalBinder {
    }
}
