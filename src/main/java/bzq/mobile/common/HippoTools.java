package bzq.mobile.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import bzq.mobile.AlarmService;
import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.LocationUtils;
import bzq.mobile.PWFApplication;
import bzq.mobile.R;
import bzq.mobile.api.ApiListener;
import bzq.mobile.recievers.AlarmManagerBroadcastReceiver;
import bzq.mobile.recievers.NetworkChangeReceiver;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.ipass.smartconnect.connection.SMCWiFiNetwork;

/**
 * Static helpers of the app: network and Wi-Fi state, dialogs, device and version facts.
 */
public class HippoTools {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /** The Wi-Fi SDK's access type of its premium (VIP) networks. */
    public static boolean isPremiumIpass(String accessType) {
        return "IPASS_PREMIUM".equals(accessType);
    }

    /** A network the user joins without a key: the service's own, or an open one. */
    public static boolean isFreeNetwork(SMCWiFiNetwork net) {
        return net.isIpassNetwork() || "OPEN".equals(net.getAccessType());
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Checks once where the device is, and posts the location notification outside the country. */
    public static void runCheckLocation(Context context) {
        new LocationUtils(context).connectGoogleApiClient();
    }

    /**
     * Shows the connection notification for the current connection: an open Wi-Fi network is free
     * Wi-Fi, a secured one is private (no notifications); no Wi-Fi clears the notification.
     */
    public static void checkNetworkConnection() {
        Context context = PWFApplication.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null || !active.isConnected() || active.getType() != ConnectivityManager.TYPE_WIFI) {
            Bnotifications.cancelConnectionNotification(context);
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID().replace("\"", "");
        NetworkChangeReceiver.NetworkKinds kind = NetworkChangeReceiver.NetworkKinds.PRIVATE;
        for (ScanResult result : wifiManager.getScanResults()) {
            if (ssid.equals(result.SSID) && !result.capabilities.matches(".*(WEP|WPA|SAE|EAP|PSK).*")) {
                kind = NetworkChangeReceiver.NetworkKinds.FREE_WIFI;
            }
        }
        Bnotifications.connectionNotification(context, context.getString(R.string.connected_to, ssid), kind);
    }

    public static int getAppVersion() {
        Context context = PWFApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The receiver that sets and cancels the version-check reminder (see initAlarm). */
    private static AlarmManagerBroadcastReceiver alarm;

    /**
     * Asks the backend whether this app version must or may be updated. The answer
     * {"Action","Description","flag":{...}} comes to the listener on the main thread.
     */
    public static void checkAppVersion(final ApiListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("appVersion", getAppVersion());
        body.put("platform", "android");
        String url = System.getProperty("server.url", "https://api.example") + "/api/version/checkAppVersion";
        Volley.newRequestQueue(PWFApplication.getContext()).add(new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(body), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFail();
            }
        }));
    }

    /** Applies the backend's flag: "stop-background-check" true is stored and stops the check. */
    public static void checkForAlarmService(Context context, JSONObject flag) {
        boolean stop = flag.optBoolean("stop-background-check");
        LocalPreferences.setParameter(context, "stop-background-check", stop);
        if (stop) {
            initAlarm(context);
            cancelAlarm(context);
        }
    }

    public static void initAlarm(Context context) {
        if (alarm == null) {
            alarm = new AlarmManagerBroadcastReceiver();
        }
    }

    /** Starts AlarmService, which sets the version-check reminder whenever it starts. */
    public static void setAlarm(Context context) {
        context.startService(new Intent(context, AlarmService.class));
    }

    /** Stops AlarmService, so that it sets no reminder again, and cancels the one that is set. */
    public static void cancelAlarm(Context context) {
        context.stopService(new Intent(context, AlarmService.class));
        alarm.CancelAlarm(context);
    }
}
