package bzq.mobile.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own settings, in the default SharedPreferences.
 */
public class ApplicationPreferences {
    private final SharedPreferences prefs;

    public ApplicationPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveBooleanPreference(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanPreference(String key) {
        return prefs.getBoolean(key, false);
    }

    public String getStringPreference(String key) {
        return prefs.getString(key, null);
    }

    public int getIntPreference(String key) {
        return prefs.getInt(key, 0);
    }
}
