/*
 * Stand-in for the iPass SmartConnect SDK's permission helper, which no registry serves: it checks a
 * group of the permissions the SDK needs and asks the app for the missing ones, under the caller's
 * request code. Group 2: location, which Android needs for Wi-Fi scan results.
 */
package com.smccore.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.ipass.smartconnect.SMCCore;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissionHelper {
    private static final int LOCATION = 2;
    private final Context context;

    private RuntimePermissionHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RuntimePermissionHelper getInstance(Context context) {
        return new RuntimePermissionHelper(context);
    }

    public void checkPermissions(int group, int requestCode) {
        if (group != LOCATION) return;
        List<String> missing = new ArrayList<>();
        for (String p : new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (context.checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) SMCCore.requestPermissions(new RuntimePermissionData(missing.toArray(new String[0]), requestCode));
    }
}
