package com.lorvivel.sync;

import android.content.Context;
import android.content.Intent;

/**
 * The device's push registration with the SDK's server.
 */
public class PushRegistrar {

    /** The push token that still waits to be registered with the server. */
    static final String KEY_PENDING_REGISTRATION = "KEY_PENDING_PUSH_REGISTRATION";

    /**
     * The host app's push server key (of the older push service), kept with the SDK's settings.
     */
    public void registerPushServerKey(Context context, String apiKey) {
        AuthManager.getInstance(context).edit().putString("KEY_PUSH_SERVER_KEY", apiKey).commit();
    }

    /**
     * A new push token of the host app: it waits until the server took it, and LorvivelReceiver
     * has it registered (PushRegistrationCommand).
     */
    public void registerFirebaseToken(Context context, String token) {
        AuthManager.getInstance(context).edit().putString(KEY_PENDING_REGISTRATION, token).commit();
        context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")
                .setPackage(context.getPackageName())
                .putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName())
                .putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", token));
    }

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
