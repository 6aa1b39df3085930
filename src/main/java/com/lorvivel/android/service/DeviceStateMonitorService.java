/*
 * Writes device-state rows through DeviceStateTable, choosing the work by the intent's action. A
 * forwarded broadcast becomes one onChange row, named after the last segment of the original
 * action, with the remaining extras as a JSON string. The snapshot action reads seven settings and
 * writes each one as an "on" or "off" continuous row. IntentService hands the intents to its
 * worker thread one at a time.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTable;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.sync.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records device states: a state broadcast forwarded by DeviceStateMonitorReceiver
 * (LOG_DEVICE_STATE: its action's last word, with its extras), or a snapshot of them all
 * (LOG_ALL_DEVICE_STATES).
 */
public class DeviceStateMonitorService extends IntentService {

    public DeviceStateMonitorService() {
        super(DeviceStateMonitorService.class.getSimpleName());
    }

    /**
     * Static and public, so it needs only a context; the table stores the source enum's name(),
     * e.g. "onChange" or "continuous".
     */
    public static void logDeviceState(Context context, String name, String value, Consts.Source source) {
        DeviceStateTable.getInstance().insertState(context, name, value, source.name());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action or extras, so nothing is logged.
        if (intent == null) {
            return;
        }
        if ("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction())) {
            String action = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");
            if (action != null) {
                // lastIndexOf gives -1 when there is no dot, so the whole action is kept; e.g.
                // "android.intent.action.AIRPLANE_MODE" becomes "AIRPLANE_MODE".
                logDeviceState(this, action.substring(action.lastIndexOf('.') + 1), extrasToJson(intent.getExtras()), Consts.Source.onChange);
            }
        } else if ("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            logDeviceState(this, "wifi", on(NetworkUtils.isWifiEnabled(this)), Consts.Source.continuous);
            logDeviceState(this, "bluetooth", on(NetworkUtils.isBluetoothEnabled()), Consts.Source.continuous);
            logDeviceState(this, "mobileData", on(NetworkUtils.isMobileDataEnabled(this)), Consts.Source.continuous);
            logDeviceState(this, "location", on(!SensorsManager.getInstance().isLocationDisconnected(this)), Consts.Source.continuous);
            // Airplane mode is read from the global setting, defaulting to 0, which means off,
            // when the setting is unset.
            logDeviceState(this, "airplaneMode", on(Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0), Consts.Source.continuous);
            logDeviceState(this, "batterySaver", on(powerManager.isPowerSaveMode()), Consts.Source.continuous);
            logDeviceState(this, "charging", on(NetworkUtils.isPluggedIn(this)), Consts.Source.continuous);
        }
    }

    private static String on(boolean on) {
        return on ? "on" : "off";
    }

    /**
     * The broadcast's own extras as JSON, without the forwarded action name.
     */
    private static String extrasToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        if (extras != null) {
            // Every value is stored as its String.valueOf text, so numbers and booleans become
            // strings and a null extra becomes "null".
            for (String key : extras.keySet()) {
                if (!"com.lorvivel.EXTRA_ACTION_NAME".equals(key)) {
                    try {
                        json.put(key, String.valueOf(extras.get(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json.toString();
    }
}
