/*
 * Stand-in for the iPass SmartConnect SDK's entry point (com.ipass.smartconnect.SMCCore), which no
 * registry serves. It keeps the SDK's state for this app while the process runs: activation with the
 * token the app's backend issued (status 4 = done), and suspend/resume of an activated SDK. The
 * connection manager is the SDK's Wi-Fi part; none is set until that part is added.
 */
package com.ipass.smartconnect;

import android.content.Context;

import com.ipass.smartconnect.connection.ISMCConnectionManager;

public class SMCCore {
    public static final int ACTIVATION_NONE = 0;
    public static final int ACTIVATION_DONE = 4;
    private static final int VERSION_CODE = 1;

    private static Context context;
    private static int activationStatus = ACTIVATION_NONE;
    private static boolean suspended;
    private static ISMCConnectionManager connectionManager;

    public static void initialize(String sdkKey, Context ctx) throws SMCException {
        if (sdkKey == null || sdkKey.isEmpty()) throw new SMCException("no SDK key");
        context = ctx.getApplicationContext();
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

    public static ISMCConnectionManager getConnectionManager() throws SMCException {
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
}
