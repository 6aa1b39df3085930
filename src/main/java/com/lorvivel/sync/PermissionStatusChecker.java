package com.lorvivel.sync;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

/**
 * Which of the given permissions (by their Android name) the app holds on this device.
 */
public class PermissionStatusChecker {

    private final Context context;

    public PermissionStatusChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns the granted ones among the given permissions.
     */
    public ArrayList<Permission> checkPermissionStatus(ArrayList<Permission> permissions) {
        ArrayList<Permission> granted = new ArrayList<>();
        for (Permission permission : permissions) {
            if (permission.name != null && context.checkSelfPermission(permission.name) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        return granted;
    }
}
