/*
 * Reacts to connectivity broadcasts by running the location check when Wi-Fi is off. It then
 * either has HippoTools check the network connection or, when no customer id is stored, clears all
 * notifications. The context and connectivity manager from the last broadcast are kept in fields.
 * isPrivateWifi reads those fields, so it needs onReceive to have run first.
 */
package bzq.mobile.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.common.HippoTools;
import bzq.mobile.common.LocalPreferences;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private Context mContext;
    private ConnectivityManager connMgr;
    /**
     * SSIDs that isPrivateWifi treats as not private; the current network counts as private unless
     * its name is in this list.
     */
    private ArrayList<String> mSSIDs = new ArrayList<>();
    private String mConnectedNetworkName;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            HippoTools.runCheckLocation(mContext);
        }

        // A null or empty customerId both count as "not registered".
        String customerId = LocalPreferences.getStringPreference(mContext, "customerId");

        if (customerId != null && !customerId.isEmpty()) {
            HippoTools.checkNetworkConnection();
        } else {
            // not a registered customer: no notifications are shown
            Bnotifications.cancelAllNotifications(mContext);
        }

    }


    public enum NetworkKinds {
        PRIVATE,
        MOBILE,
        FREE_WIFI
    }

    /**
     * Requires mContext from a prior onReceive, otherwise the first line throws
     * NullPointerException. WifiInfo.getSSID usually returns the name wrapped in double quotes, so
     * entries in mSSIDs must use the same form to match.
     */
    public boolean isPrivateWifi() {

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        mConnectedNetworkName = wifiInfo.getSSID();

        return !mSSIDs.contains(mConnectedNetworkName);
    }

}
