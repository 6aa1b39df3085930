package bzq.mobile.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.LocationUtils;
import bzq.mobile.PWFApplication;
import bzq.mobile.R;
import bzq.mobile.recievers.NetworkChangeReceiver;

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
}
