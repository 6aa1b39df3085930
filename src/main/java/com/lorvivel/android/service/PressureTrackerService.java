/*
 * Registers for the default pressure sensor on each start, and after the first reading
 * unregisters, stores it and stops. onDestroy unregisters again in case the service stops before
 * any reading arrives.
 */
package com.lorvivel.android.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorvivel.android.database.MiscEventTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the barometer once into the misc event "pressure" ({"hPa": value}), then stops. Without a
 * barometer it stops at once.
 */
public class PressureTrackerService extends BaseService implements SensorEventListener {

    private SensorManager sensorManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressure == null) {
            stopSelf();
        } else {
            sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // START_NOT_STICKY: if the process is killed before a reading arrives, the system does not
        // restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Unregistering first keeps it to one reading per start; values[0] of a pressure event is
        // in hPa (millibar).
        sensorManager.unregisterListener(this);
        JSONObject value = new JSONObject();
        try {
            value.put("hPa", event.values[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiscEventTable.getInstance().insertEvent("pressure", value, this);
        stopSelf();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // Null if onStartCommand never ran, so there is nothing to unregister.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }
}
