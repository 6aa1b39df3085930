package bzq.mobile.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bzq.mobile.download.database.DownloadResource;

import org.json.JSONArray;

import java.util.List;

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

    /** The download queue, as a JSON array of the resources' codes under "downloadQueue". */
    public void saveDownloadQueuePreference(List<DownloadResource> queue) {
        JSONArray codes = new JSONArray();
        for (DownloadResource resource : queue) {
            codes.put(resource.getCode());
        }
        prefs.edit().putString("downloadQueue", codes.toString()).apply();
    }

    /** The file step the current download had reached, under "downloadStepIndex". */
    public void saveDownloadStepPreference(int stepIndex) {
        prefs.edit().putInt("downloadStepIndex", stepIndex).apply();
    }
}
