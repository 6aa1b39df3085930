/*
 * Background service that listens for SmartConnect (SMC) connection status changes and turns them
 * into user-facing notifications. onCreate registers the connection listener with the shared
 * SMCConnManager and onDestroy removes it, so callbacks arrive only during the service's lifetime.
 * For Wi-Fi networks, each status code maps to a string resource. Non-empty text is shown only for
 * iPass networks, empty text clears the notification, and a captcha status opens CaptchaActivity
 * instead. A separate Wi-Fi radio listener only logs state changes.
 */
package bzq.mobile;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.activity.CaptchaActivity;
import bzq.mobile.api.HippoLogger;
import bzq.mobile.common.HippoTools;
import bzq.mobile.core.SMCConnManager;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.SMCConnectionManager;
import com.ipass.smartconnect.connection.SMCNetwork;
import com.ipass.smartconnect.connection.SMCWiFiNetwork;

import java.util.ArrayList;

public class NetService extends Service {
  private static final String TAG = NetService.class.getSimpleName();
  /**
   * Only logs: ENABLED and DISABLING each get an extra line, and every state gets the generic
   * line.
   */
  private SMCConnectionManager.ISMCWifiStateListener mWifiStateListener = new SMCConnectionManager.ISMCWifiStateListener() {

    @Override
    public void onWiFiRadioStateChanged(int state) {
      if (state == WifiManager.WIFI_STATE_ENABLED) {
        Log.i(TAG, "swCompat.setChecked(true), i=" + state);
      } else if (state == WifiManager.WIFI_STATE_DISABLING) {
        Log.i(TAG, "swCompat.setChecked(false), i=" + state);
      }

      Log.i(TAG, "WiFiRadioStateChanged :" + state);
    }


  };

  private static final int SCAN_COMPLETED = 1;
  public static final String CAPTCHA_URL_KEY = "captchaUrl";

  /**
   * Receives callbacks once regiterListeners has registered it with the SMC connection manager.
   */
  SMCConnectionManager.ISMCConnectionListener mConnectionListener = new SMCConnectionManager.ISMCConnectionListener() {
    @Override
    public void onConnectionStatusChanged(int connStatusCode, int errorCode, SMCNetwork network, int connectionMode) {

      Log.i(TAG, "connStatusCode = " + connStatusCode + " , errorCode = " + errorCode);

      // Starts empty, so codes without a case (for example 0 or 112) leave no text and clear the
      // notification below.
      String connstatus = "";

      if (network instanceof SMCWiFiNetwork) {

        switch (connStatusCode) {
          case -1:
            connstatus = getResources().getString(R.string.UNKNOWN_ERROR);
            break;
          case 100:
            connstatus = getResources().getString(R.string.WIFI_DISABLED);
            break;
          case 101:
            connstatus = getResources().getString(R.string.ASSOCIATING);
            break;
          case 102:
            connstatus = getResources().getString(R.string.ASSOCIATED);

            break;
          case 103:
            connstatus = getResources().getString(R.string.ACQUIRING_IP);
            break;
          case 104:
            connstatus = getResources().getString(R.string.ACQUIRED_IP);
            break;
          case 105:
            connstatus = getResources().getString(R.string.CHECKING_INTERNET);
            break;
          case 106:
            connstatus = getResources().getString(R.string.INTERNET_NOT_AVAILABLE);
            break;
          case 107:
            // Code 107 yields empty text, which cancels the info notification rather than showing
            // one.
            connstatus = "";
            break;
          case 108:
            connstatus = getResources().getString(R.string.LOGGING_IN);
            break;
          case 109:
            // Codes 102, 109 and 111 all start from the same ASSOCIATED text.
            connstatus = getResources().getString(R.string.ASSOCIATED);
            break;
          case 110:
            connstatus = getResources().getString(R.string.LOGOFF);
            break;
          case 111:
            connstatus = getResources().getString(R.string.ASSOCIATED);
            // For a premium access type, the premium success message replaces ASSOCIATED; other
            // access types keep ASSOCIATED.
            if (HippoTools.isPremiumIpass(((SMCWiFiNetwork) network).getAccessType())) {
              connstatus = getResources().getString(R.string.WIFI_SUCCESSFULL_CONNECTION_PRIMIUM);
            }
            break;
          case 115:
                        /*The connection needs a captcha to be confirmed by the user,
                        so the captcha is opened in its own activity.*/

            Intent intent = new Intent(NetService.this, CaptchaActivity.class);
            intent.putExtra(CAPTCHA_URL_KEY, ((SMCWiFiNetwork) network).getCaptchaUrl());
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context,
            // because a service has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // connstatus stays empty after the captcha case, so the info notification is cancelled
            // below.
            break;
        }

        // Empty text cancels the notification for any Wi-Fi network. Non-empty text posts only for
        // iPass networks, so for other Wi-Fi networks an existing notification is left as it was.
        if (TextUtils.isEmpty(connstatus)) {
          Bnotifications.cancelInfoNotification(NetService.this);
        } else {
          if (((SMCWiFiNetwork) network).isIpassNetwork()) {
            Bnotifications.infoNotification(NetService.this, connstatus);
          }
        }
      } else {
        // hide all other notifications
        Bnotifications.cancelInfoNotification(NetService.this);
      }

    }
  };

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    Log.i(TAG, "service onBind");
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.i(TAG, "service onCreate");

    regiterListeners();
  }

  /**
   * Prints the stack trace, logs the exception, and sends its text to HippoLogger's crash log;
   * nothing is rethrown.
   */
  public void handleUncaughtException(Thread thread, Throwable e) {
    e.printStackTrace();
    Log.e(TAG, "+++++++++++++++++++++++" + e.toString() + e.getStackTrace().toString());
    HippoLogger.getInstance().crashLog(e.toString());
  }

  private void regiterListeners() {
    try {
      // When the SMC manager is unavailable, registration is skipped and the service posts no
      // status notifications; an SMCException is only logged.
      if (SMCConnManager.getInstance().getSMCConnManager() != null) {
        SMCConnManager.getInstance().getSMCConnManager().registerConnectionStatusListener(mConnectionListener);
      }
      Log.i(TAG, "SMCCORE isActivated: " + SMCCore.isActivated());

    } catch (SMCException exception) {
      Log.e(TAG + " regiterListeners", exception.toString());
    }
  }

  /**
   * Connects to the first non-null network whose confidence equals 5, then stops looking. A null
   * or empty list does nothing, and a connection error is only logged. synchronized serialises
   * calls on this service instance.
   */
  private synchronized void verifyIpassNetwork(ArrayList<SMCWiFiNetwork> networkList) {
    if ((networkList == null) || (networkList.size() <= 0)) {
      return;
    }
    for (int ind = 0; ind < networkList.size(); ind++) {

      SMCWiFiNetwork net = networkList.get(ind);

      if (net != null) {
        if (net.getConfidence() == 5) {
          Log.i(TAG, "verifyIpassNetwork() ---> ssid: " + net.getSsid());

          try {
            if (net != null) {
              if (SMCCore.getConnectionManager() != null) {
                SMCConnManager.getInstance().getSMCConnManager().connect(net);
              }
            }
          } catch (SMCException exception) {
            Log.e(TAG + " verifyIpassNetwork", exception.toString());
          }

          break;
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "service starting");

    // Returns the default Service start mode; no per-start work happens here because setup is done
    // in onCreate.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "service done");
    try {
      if (SMCConnManager.getInstance().getSMCConnManager() != null) {
        // Removing the listener stops status callbacks from reaching a service that is being
        // destroyed.
        SMCConnManager.getInstance().getSMCConnManager().removeConnectionListener(mConnectionListener);
      }
    } catch (SMCException exception) {
      Log.e(TAG + " onDestroy", exception.toString());
    }
    super.onDestroy();
  }
}
