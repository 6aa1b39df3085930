/*
 * Application subclass that runs process-wide startup. It stores the application context in a
 * static field, starts the GCM registration service, creates the shared ApplicationPreferences,
 * configures the app logger, and initialises the Skobbler maps library. It also installs MultiDex
 * before anything else loads and lazily creates a single Google Analytics tracker on first
 * request.
 */
package bzq.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import bzq.mobile.download.ApplicationPreferences;
import bzq.mobile.gcm.RegistrationIntentService;
import bzq.mobile.utils.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;

public class PWFApplication extends Application implements SKMapsInitializationListener {

    /**
     * Set in onCreate, so getContext returns null before then.
     */
    static Context mCtx;

    public static Context getContext() {
        return mCtx;
    }

    // GA analytics : provide singleton tracker instance
    private static Tracker mTracker;
    private ApplicationPreferences appPrefs;

    /**
     * synchronized so that concurrent first calls create only one tracker. It reads mCtx, so it
     * must run after onCreate has assigned it.
     */
    synchronized public static Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(mCtx).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before the other startup steps so that code they trigger can use getContext.
        mCtx = getApplicationContext();

        try {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } catch (Exception ex) {
            // A failure to start registration is only logged and does not stop the remaining
            // startup steps.
            Log.e("PWF", "GCM Registration error:" + ex.getMessage());
        }

        appPrefs = new ApplicationPreferences(this);
        initIpassLogLevel();
        initSkobbler();
    }


    private void initIpassLogLevel() {

        Log.createInstance(mCtx, true);
        Log.setLogLevel(android.util.Log.DEBUG);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so that secondary dex files are loaded before
        // any class in them is used.
        MultiDex.install(this);
    }

    /**
     * Initialises the SMC SDK with the key; an SMCException is printed and logged but not
     * rethrown, leaving the SDK uninitialised.
     */
    private void initSmartConnect() {
        String SDKKey = "YOUR_SMC_SDK_KEY";
        try {
            SMCCore.initialize(SDKKey, getApplicationContext());
            Log.i("SMCCore", "SMCCore initialized");
            Log.i(getClass().getSimpleName(), "SMCCORE status: " + SMCCore.getActivationStatus());
        } catch (SMCException e) {
            e.printStackTrace();
            Log.e("SMCException", e.toString());
        }

    }

    private void initSkobbler() {
        android.util.Log.i("onLibraryInitialized", "initSkobbler isSKMapsInitialized: " + SKMaps.getInstance().isSKMapsInitialized());
        // Skips initialisation when the library is already ready; otherwise initialisation
        // completes asynchronously and reports to onLibraryInitialized.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            SKMaps.getInstance().initializeSKMaps(this, this);
        }

    }

    /**
     * Receives the asynchronous initialisation outcome and only logs it along with the library's
     * current state.
     */
    @Override
    public void onLibraryInitialized(boolean isSuccessful) {

        android.util.Log.i("onLibraryInitialized ", "isSuccessful: " + isSuccessful);
        android.util.Log.i("onLibraryInitialized", "isSKMapsInitialized: " + SKMaps.getInstance().isSKMapsInitialized());

    }

    public ApplicationPreferences getAppPrefs() {
        return appPrefs;
    }
}
