/*
 * Detects a likely morning wake-up from phone motion. A screen or power broadcast starts a
 * two-minute high-alert window, but only when isWakeupNeeded agrees, and the accelerometer is
 * sampled during that window. A sharp rise in acceleration magnitude records an accelerometer-only
 * activity through the base handleWakeup and ends the window early. The listening flag, the
 * handler's stopRunnable and cancelHighAlertMode keep each sensor registration matched by one
 * unregistration.
 */
package com.lorvivel.android.object.wakeup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.sync.RecognizedActivity;

public class AccelerometerWakeup extends WakeupBase implements SensorEventListener {

    public interface WakeupListener {
        public void onWakeup();
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private WakeupListener listener;
    private Service service;
    private IntentFilter screenFilter;
    /**
     * Guards registerSensor and unregisterSensor so repeated calls do nothing, and the sensor
     * manager is called only when the state really changes.
     */
    private boolean listening = false;
    private float[] accelValues;
    private float accelX;
    private float accelY;
    private float accelZ;

    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object,
     * and stopRunnable runs on that thread.
     */
    private Handler handler;

    /**
     * Reacts the same way to all four actions in screenFilter: it logs screenWasTurnedOn, then
     * enters high alert only when isWakeupNeeded returns true.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(service, StateValues.screenWasTurnedOn);
            if (isWakeupNeeded(service)) {
                enterHighAlertMode();
            }
        }
    };

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            unregisterSensor();
        }
    };

    private double filteredDelta = 0;
    /**
     * Both magnitudes start at standard gravity, so for a device at rest the first sample's change
     * is near zero and the filter does not fire at startup.
     */
    private double magnitude = SensorManager.GRAVITY_EARTH;
    private double previousMagnitude = SensorManager.GRAVITY_EARTH;

    public AccelerometerWakeup(Service service) {
        this.service = service;
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        screenFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        this.service.registerReceiver(screenReceiver, screenFilter);

        handler = new Handler();
    }

    protected void enterHighAlertMode() {
        setState(service, StateValues.startHighAlertMode);
        registerSensor();
        // Removing the pending stop first means each new trigger restarts the full 120000 ms
        // window instead of keeping the earlier deadline.
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, 2 * 60 * 1000);
    }

    /**
     * Android throws if a receiver that is not registered is unregistered, so call this only once.
     */
    public void release() {
        service.unregisterReceiver(screenReceiver);
        cancelHighAlertMode();
    }

    private void cancelHighAlertMode() {
        handler.removeCallbacks(stopRunnable);
        unregisterSensor();
    }

    public void registerSensor() {
        if (!listening) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            listening = true;
        }
    }

    public void unregisterSensor() {
        if (listening) {
            setState(service, StateValues.finishHighAlertMode);
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values array is copied because the sensor framework may reuse the event object
            // for later readings.
            accelValues = event.values.clone();
            accelX = accelValues[0];
            accelY = accelValues[1];
            accelZ = accelValues[2];

            previousMagnitude = magnitude;

            magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

            // decaying sum of magnitude changes
            filteredDelta = (magnitude - previousMagnitude) + (filteredDelta * .9f);

            // Example: at rest filteredDelta shrinks toward 0 by a factor of 0.9 per sample. A
            // jump from 9.81 to 15.0 in one sample adds 5.19, which passes 4 and triggers a
            // wake-up, while a steady tilt with no change in magnitude never triggers one.
            if (filteredDelta > 4) {
                // activity created only from accelerometer.
                RecognizedActivity activity = createAccelerometerActivity(service);
                handleWakeup(service, activity);
            }
        }
    }

    @Override
    protected boolean isWakeupNeeded(Context ctx) {
        long lastNotStillTime = ActivityRecognitionIntentService.getLastNotStillTime(ctx);
        boolean needWakeUp = false;
        // if activity recognition reported a not-still activity within the last hour, no wakeup is expected
        if (System.currentTimeMillis() - lastNotStillTime >= (60 * 60 * 1000)) {
            setState(ctx, StateValues.inSuspiciousSleepTime_NoARForLast1Hour);
            needWakeUp = super.isWakeupNeeded(ctx);
        }
        return needWakeUp;
    }

    @Override
    protected void handleWakeup(Context ctx, RecognizedActivity activity) {
        super.handleWakeup(ctx, activity);
        // Stopping the sensor right after the first wake-up keeps one burst of motion from
        // producing more wake-ups in the same window.
        cancelHighAlertMode();
        if (listener != null) {
            listener.onWakeup();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
