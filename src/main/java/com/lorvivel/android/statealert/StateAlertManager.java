/*
 * Coordinates runtime permission requests and the state alerts raised when location cannot be
 * used. handleLocationRequest combines authorization, the fine-location permission and the device
 * location setting into one answer, broadcasting an alert for each problem it finds.
 * removeNotification asks StateAlertService to clear a permission alert.
 * displayPermissionOnFirstStart builds the permission list and passes it to openPermissionDialog.
 */
package com.lorvivel.android.statealert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.sync.ApiConfig;
import com.lorvivel.sync.AuthUtils;

import java.util.ArrayList;
import java.util.List;

public class StateAlertManager {

    /**
     * Created lazily on the first getInstance call.
     */
    private static StateAlertManager sInstance;

    public static StateAlertManager getInstance() {
        if (sInstance == null) {
            sInstance = new StateAlertManager();
        }
        return sInstance;
    }


    /**
     * Returns true only when a request dialog was launched for at least one missing permission.
     * Below API 23, with a null or empty list, or when every permission is already granted, it
     * returns false and shows nothing. Results come back to the activity under request code 1789.
     */
    public boolean openPermissionDialog(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null || permissions.length == 0) {
            return false;
        }

        List<String> permissionsNotSet = new ArrayList<>();

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotSet.add(permission);
            }
        }

        if (!permissionsNotSet.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsNotSet.toArray(new String[0]), 1789);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the user is unauthorized, or when fine location is granted and
     * location is turned on. A missing permission is broadcast even when location is also off. For
     * example, if the permission is granted but location is off, the result is false and a sensor
     * alert is sent.
     */
    public boolean handleLocationRequest(Context context) {
        boolean result = false;

        // An unauthorized user gets true with no checks or broadcasts.
        if (!AuthUtils.isAuthorized(context)) {
            result = true;

        } else {
            boolean permissionGranted = (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!permissionGranted) {
                Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
                intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
                // Unlike sensor alerts, the info extra here carries the permission string, not an
                // ordinal.
                intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", Manifest.permission.ACCESS_FINE_LOCATION);
                context.sendBroadcast(intent);
            }

            if (SensorsManager.getInstance().isLocationDisconnected(context)) {
                SensorsManager.getInstance().broadcastSensorState(context, SensorType.location, false);
            } else {
                result = permissionGranted;
            }
        }

        return result;
    }

    /**
     * Starts StateAlertService directly instead of broadcasting, with the remove flag true and the
     * permission in the info extra.
     */
    public void removeNotification(Context context, String permission) {
        Intent intent = new Intent(context, StateAlertService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", permission);
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", true);
        context.startService(intent);
    }

    /**
     * Only authorized users are prompted. The two extra permissions are added when
     * ApiConfig.extraPermissionsEnabled is on, and openPermissionDialog requests only those not
     * yet granted.
     */
    public void displayPermissionOnFirstStart(Activity activity) {
        if (AuthUtils.isAuthorized(activity)) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);

            if (ApiConfig.extraPermissionsEnabled) {
                permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            getInstance().openPermissionDialog(activity, permissions.toArray(new String[0]));
        }
    }
}
