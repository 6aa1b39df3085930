/*
 * Asks the Instance ID service for a push token with the sender id and stores it in the default
 * shared preferences under GCM_TOKEN, where other code can read it.
 */
package bzq.mobile.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import bzq.mobile.utils.Log;

/**
 * Registers the app for push messages and keeps the token in the default preferences.
 */
public class RegistrationIntentService extends IntentService {
    public static final String GCM_TOKEN = "gcmToken";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on the network; it runs here on the IntentService worker thread
            // rather than the main thread.
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(GCM_TOKEN, token).apply();
        } catch (Exception e) {
            Log.e("RegistrationIntentService", "token: " + e.getMessage());
        }
    }
}
