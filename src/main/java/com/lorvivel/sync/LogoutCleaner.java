package com.lorvivel.sync;

import android.content.Context;

/**
 * The device's push registration with the SDK's server.
 */
public class LogoutCleaner {

    /** The push token that still waits to be registered with the server. */
    static final String KEY_PENDING_REGISTRATION = "KEY_PENDING_PUSH_REGISTRATION";

    /**
     * The server took this token: it no longer waits (a newer token that came meanwhile still does).
     */
    public static void clearRegistration(Context context, String registrationId) {
        AuthManager authManager = AuthManager.getInstance(context);
        if (registrationId != null && registrationId.equals(authManager.getPreferences().getString(KEY_PENDING_REGISTRATION, null))) {
            authManager.edit().remove(KEY_PENDING_REGISTRATION).commit();
        }
    }
}
