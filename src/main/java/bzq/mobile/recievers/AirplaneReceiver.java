/*
 * On any broadcast it receives, logs the action and, when Wi-Fi is switched off, has HippoTools
 * run its location check with the received context.
 */
package bzq.mobile.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import bzq.mobile.common.HippoTools;
import bzq.mobile.utils.Log;

public class AirplaneReceiver extends BroadcastReceiver {

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;

        Log.i(getClass().getSimpleName(), intent.getAction());

        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // Only the Wi-Fi-off state triggers the check; with Wi-Fi on, the receiver just logs.
        if (!wifi.isWifiEnabled()) {
            HippoTools.runCheckLocation(mContext);
        }
    }
}
