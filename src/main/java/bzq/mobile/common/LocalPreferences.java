package bzq.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's session settings (customer id, activation token, connection choices), in the default
 * SharedPreferences. A string never stored reads as null, a number as 0, a flag as false.
 */
public class LocalPreferences {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setParameter(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setParameter(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setParameter(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getStringPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static int getIntPreference(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static boolean getBoolPreference(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }
}
