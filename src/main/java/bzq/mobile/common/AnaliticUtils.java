package bzq.mobile.common;

import android.app.Application;
import android.content.Context;

import bzq.mobile.PWFApplication;
import bzq.mobile.utils.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Analytics: AppsFlyer (install attribution and events), Webtrends (action events; no Webtrends
 * SDK is part of the app, so its events go to the log) and Google Analytics (screens).
 */
public class AnaliticUtils {
    private static final String AF_DEV_KEY = "YOUR_AF_DEV_KEY";
    private static boolean wtStarted;

    public static void AFInit(Context context) {
        AppsFlyerLib.getInstance().startTracking((Application) context.getApplicationContext(), AF_DEV_KEY);
    }

    public static void WtInit(Context context) {
        wtStarted = true;
    }

    public static void wtTrack(Context context, HashMap<String, String> wtAttr) {
        Log.i("Webtrends", (wtStarted ? "" : "(not started) ") + wtAttr);
    }

    public static void GATrack(Context context, String category, String screenName) {
        Tracker tracker = PWFApplication.getDefaultTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.i("GATrack", category + ": " + screenName);
    }
}
