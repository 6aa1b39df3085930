/*
 * Stand-in for the iPass SmartConnect SDK's entry point (com.ipass.smartconnect.SMCCore), which no
 * registry serves. It keeps the SDK's state for this app while the process runs: activation with the
 * token the app's backend issued (status 4 = done), and suspend/resume of an activated SDK. Its
 * Wi-Fi part, the connection manager, is made at initialize or on first use; the SDK's runtime permission requests go
 * to the app through the callback it sets, and the app hands the results back.
 */
package com.ipass.smartconnect;

import android.content.Context;

import android.Manifest;
import android.content.pm.PackageManager;

import com.ipass.smartconnect.connection.ISMCConnectionManager;
import com.ipass.smartconnect.connection.SMCConnectionManager;
import com.smccore.permissions.ISMCPermissionRequestCallback;
import com.smccore.permissions.RuntimePermissionData;

public class SMCCore {
    public static final int ACTIVATION_NONE = 0;
    public static final int ACTIVATION_DONE = 4;
    private static final int VERSION_CODE = 1;

    private static Context context;
    private static int activationStatus = ACTIVATION_NONE;
    private static boolean suspended;
    private static ISMCConnectionManager connectionManager;
    private static ISMCPermissionRequestCallback permissionCallback;

    public static void initialize(String sdkKey, Context ctx) throws SMCException {
        if (sdkKey == null || sdkKey.isEmpty()) throw new SMCException("no SDK key");
        context = ctx.getApplicationContext();
        connectionManager = new SMCConnectionManager(context);
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    /** Activates the SDK for the user the token was issued to. */
    public static synchronized void activate(String token) throws SMCException {
        if (token == null || token.isEmpty()) throw new SMCException("no activation token");
        activationStatus = ACTIVATION_DONE;
        suspended = false;
    }

    public static synchronized int getActivationStatus() throws SMCException {
        return activationStatus;
    }

    public static synchronized boolean isActivated() throws SMCException {
        return activationStatus == ACTIVATION_DONE;
    }

    /** Stops the SDK's work for a signed-out user; only an activated SDK can be suspended. */
    public static synchronized void suspend() throws SMCException {
        if (activationStatus != ACTIVATION_DONE) throw new SMCException("not activated");
        suspended = true;
    }

    public static synchronized void resume() throws SMCException {
        if (activationStatus != ACTIVATION_DONE) throw new SMCException("not activated");
        suspended = false;
    }

    public static synchronized boolean isSuspended() throws SMCException {
        return suspended;
    }

    /** The connection manager, made at initialize or else on first use with the app's context. */
    public static synchronized ISMCConnectionManager getConnectionManager() throws SMCException {
        if (connectionManager == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new SMCException("no application context: " + e);
            }
            if (context == null) throw new SMCException("no application context");
            connectionManager = new SMCConnectionManager(context);
        }
        return connectionManager;
    }

    /** Writes the SDK's log (see com.smccore.util.Log) to Logs.zip for the app to mail. */
    public static void extractLogs() throws SMCException {
        try {
            if (com.smccore.util.Log.extract() == null) throw new SMCException("no logs collected");
        } catch (java.io.IOException e) {
            throw new SMCException("logs not written: " + e);
        }
    }

    public static void setPermissionCallback(ISMCPermissionRequestCallback callback) throws SMCException {
        permissionCallback = callback;
    }

    /** The SDK asks the app for permissions it lacks (no callback set: nobody to ask). */
    public static void requestPermissions(RuntimePermissionData data) {
        if (permissionCallback != null) permissionCallback.onPermissionRequest(data, null);
    }

    /** A granted location permission lets the SDK scan, which it asked for. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
            throws SMCException {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && connectionManager != null
                    && (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))) {
                connectionManager.startScanForNetworks();
                return;
            }
        }
    }
}
