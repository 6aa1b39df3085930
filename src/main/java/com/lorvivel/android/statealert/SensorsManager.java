/*
 * Maps four sensor kinds (wifi, network, location and bluetooth) to the system settings action
 * that opens their screen, and broadcasts a state alert for each one found disabled. Lookups by
 * integer index compare against SensorType ordinals, so an index follows the enum's declaration
 * order. Broadcasts carry ordinals, not names.
 */
package com.lorvivel.android.statealert;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.sync.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;

public class SensorsManager {

    /**
     * Created eagerly when the class loads, so the map is filled before getInstance can return.
     */
    private static SensorsManager sInstance = new SensorsManager();

    public static SensorsManager getInstance() {
        return sInstance;
    }

    private SensorsManager() {

        sensors.put(SensorType.wifi, android.provider.Settings.ACTION_WIFI_SETTINGS);
        // Mobile data has no dedicated action here, so it opens the general settings screen.
        sensors.put(SensorType.network, android.provider.Settings.ACTION_SETTINGS);
        sensors.put(SensorType.location, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        sensors.put(SensorType.bluetooth, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
    }


    /**
     * Field initializers run before the constructor body, so this map exists when the constructor
     * fills it.
     */
    private HashMap<SensorType, String> sensors = new HashMap<>();


    /**
     * Each disabled sensor gets its own broadcast with removeNotification set to false. Enabled
     * sensors send nothing, so this method never clears earlier alerts.
     */
    public void notifyDisabledSensors(Context context) {

        if (!NetworkUtils.isWifiEnabled(context)) {
            broadcastSensorState(context, SensorType.wifi, false);
        }

        if (!NetworkUtils.isMobileDataEnabled(context)) {
            broadcastSensorState(context, SensorType.network, false);
        }

        if (isLocationDisconnected(context)) {
            broadcastSensorState(context, SensorType.location, false);
        }

        if (!NetworkUtils.isBluetoothEnabled()) {
            broadcastSensorState(context, SensorType.bluetooth, false);
        }

    }// notifyDisabledSensors


    /**
     * The index is read as a SensorType ordinal. For example, if wifi is declared first, index 0
     * returns ACTION_WIFI_SETTINGS; a type that is not in the map gives null.
     */
    public String getSensorAction(int sensorIndex) {
        if (sensorIndex < 0 || sensorIndex > sensors.size()) {
            return null;
        }

        return sensors.get(SensorType.values()[sensorIndex]);
    }


    public String getSensorName(SensorType sensorType) {
        return sensorType.name();
    }

    /**
     * Scans the map keys for the type whose ordinal equals the index and returns its name, or null
     * when no mapped type has that ordinal.
     */
    public String getSensorName(int sensorIndex) {

        if (sensorIndex < 0 || sensorIndex > sensors.size()) {
            return null;
        }

        Iterator<SensorType> it = sensors.keySet().iterator();
        while (it.hasNext()) {
            SensorType sensorType = it.next();
            if (sensorIndex == sensorType.ordinal()) {
                return sensorType.name();
            }
        }

        return null;
    }

    /**
     * Same scan as getSensorName(int), but it returns the enum constant itself.
     */
    public SensorType getSensorType(int sensorIndex) {

        if (sensorIndex < 0 || sensorIndex > sensors.size()) {
            return null;
        }

        Iterator<SensorType> it = sensors.keySet().iterator();
        while (it.hasNext()) {
            SensorType sensorType = it.next();
            if (sensorIndex == sensorType.ordinal()) {
                return sensorType;
            }
        }

        return null;
    }

    /**
     * Receivers decode the alert kind and the sensor by enum ordinals, so reordering
     * LorvivelStateAlert or SensorType changes what is sent.
     */
    public void broadcastSensorState(Context context, SensorType sensorType, boolean removeNotification) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Sensor.ordinal());
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", sensorType.ordinal());
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", removeNotification);
        context.sendBroadcast(intent);
    }// broadcastSensorState


    /**
     * On API 19+ it reads LOCATION_MODE. If that setting is missing the mode stays 0, which equals
     * LOCATION_MODE_OFF, so the device counts as disconnected. Older versions treat an empty
     * allowed-providers string as disconnected.
     */
    public boolean isLocationDisconnected(Context context) {
        boolean disconnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Secure.getInt(context.getContentResolver(), Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            disconnected = locationMode == Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Secure.getString(context.getContentResolver(), Secure.LOCATION_PROVIDERS_ALLOWED);
            disconnected = TextUtils.isEmpty(locationProviders);
        }

        return disconnected;
    }
}
