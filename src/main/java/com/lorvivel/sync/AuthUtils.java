package com.lorvivel.sync;

import android.content.Context;

/**
 * Sign-in checks.
 */
public class AuthUtils {

    /**
     * Signed in when the SDK holds a session (a token of a phone, anonymous or app sign-in).
     */
    public static boolean isLoggedIn(Context context) {
        return AuthManager.getInstance(context).getSession() != null;
    }

    /**
     * Whether the SDK collects for a signed-in user, so that the user's permission and sensor
     * states matter.
     */
    public static boolean isAuthorized(Context context) {
        return isLoggedIn(context);
    }
}
