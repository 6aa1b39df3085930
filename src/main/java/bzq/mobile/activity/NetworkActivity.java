package bzq.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bzq.mobile.PermissionsCallback;
import bzq.mobile.R;
import bzq.mobile.WifisAdapter;
import bzq.mobile.api.Utils;
import bzq.mobile.common.HippoTools;
import bzq.mobile.core.ConnInstanceManager;
import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.ISMCConnectionManager;
import com.ipass.smartconnect.connection.SMCConnectionManager;
import com.ipass.smartconnect.connection.SMCConnectionState;
import com.ipass.smartconnect.connection.SMCMobileNetwork;
import com.ipass.smartconnect.connection.SMCNetwork;
import com.ipass.smartconnect.connection.SMCNetworkList;
import com.ipass.smartconnect.connection.SMCWiFiNetwork;
import com.smccore.permissions.ISMCPermissionRequestCallback;
import com.smccore.permissions.ISMCPermissionResponseCallback;
import com.smccore.permissions.RuntimePermissionData;
import com.smccore.permissions.RuntimePermissionHelper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen that shows the current connection and the in-range networks from the SMC connection
 * manager. It draws one snapshot in onCreate, and the listeners registered in onResume keep the
 * views updated after that.
 */
public class NetworkActivity extends RuntimePermissionActivity implements View.OnClickListener {

    private static final String TAG = "NetworkActivity";
    private static Logger log = LoggerFactory.getLogger(TAG);
    static final String CAPTCHA_URL_KEY = "captchaUrl";

    private long mValue = 1;
    private ArrayList<SMCWiFiNetwork> mNetworkList;
    private ArrayList<String> connectionLog = new ArrayList<String>();

    private WifisAdapter mWifisAdapter;

    private ISMCConnectionManager smcConnMgr;
    private SMCWiFiNetwork activeWifiNet = null;

    private Context mContext;
    private ConnectionListener mConnectionListener;

    //views
    private TextView btnOk;
    private ImageView btnBack;
    private TextView tvNetName;
    private TextView tvConStatus;
    private ImageView imgStatusIcon;
    private ImageView wifiImg;
    private ListView lvNetworks;
    private TextView tvVIP;
    private boolean permissionRequestAllowed = false;
    private AlertDialog mAlertDialog;
    private boolean locationSettingsPromptAllowed = true;
    private boolean mListenersRegistered;

    /**
     * Requests the runtime permissions asked for by the SMC library.
     */
    protected ISMCPermissionRequestCallback callbackRequest = new ISMCPermissionRequestCallback() {
        @Override
        public void onPermissionRequest(RuntimePermissionData data,
                                        ISMCPermissionResponseCallback responseCallback) {
            // A library request is passed on only while permissionRequestAllowed is set. It is
            // cleared after one request, so later requests are dropped until the next onResume
            // sets it again.
            if (permissionRequestAllowed) {
                ActivityCompat.requestPermissions(NetworkActivity.this, data.getPermissions(), data.getRequestCode());
                permissionRequestAllowed = false;
            }
        }
    };


    /**
     * Sets up the views and shows the current connection status and networks.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_network);
        // Progress is shown around the synchronous status and network queries below, and stopped
        // after both finish or fail.
        startProgress();

        mContext = this;
        HippoTools.enableWifi(mContext);

        log.info("OnCreate");

        try {
            SMCCore.setPermissionCallback(callback);
        } catch (SMCException ex) {
            Log.e(TAG, "SMCException" + ex.getMessage().toString());
        }

        // Must run before updateStatus and updateNetworkList, which write to these views.
        initializeViews();

        smcConnMgr = ConnInstanceManager.getInstance().getSMCConnManager();
        // A permission granted through the base class (location 123, storage 250): scan again.
        setPermissionsCallback(new PermissionsCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                smcConnMgr.startScanForNetworks();
            }
        });
        smcConnMgr.getWiFiState();
        SMCConnectionState connectionState = smcConnMgr.getConnectionState();
        // Initial state from a one-off snapshot. Later changes arrive through ConnectionListener,
        // which is registered in onResume.
        updateStatus(connectionState.getConnectionStatusCode(), connectionState.getConnectionErrorCode(), connectionState.getActiveNetwork(), connectionState.getConnectionMode());

        try {
            // On SMCException no adapter is set, so mWifisAdapter stays null and list clicks are
            // ignored.
            updateNetworkList(smcConnMgr.getNetworks());
        } catch (SMCException e) {
            Log.e(TAG, "Error while updating the networks" + e.toString());
        }

        stopProgress();

    }

    /**
     * Initializes the views for the activity.
     */
    @Override
    protected void initializeViews() {
        // Get the views.
        lvNetworks = (ListView) findViewById(R.id.list_networks);
        wifiImg = (ImageView) findViewById(R.id.wifi_img);
        tvNetName = (TextView) findViewById(R.id.network_name);
        tvConStatus = (TextView) findViewById(R.id.status);
        imgStatusIcon = (ImageView) findViewById(R.id.connected_signal_icon);
        btnOk = (TextView) findViewById(R.id.btn_ok);
        btnBack = (ImageView) findViewById(R.id.btn_back);
        tvVIP = (TextView) findViewById(R.id.tv_bezeq_vip);

        // Set listeners for OK and Cancel buttons
        lvNetworks.setOnItemClickListener(new ListItemClickListener());
        btnOk.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    /**
     * Handles the resume state of this activity
     */
    @Override
    protected void onResume() {
        super.onResume();

        log.info("OnResume");

        // permissionRequestAllowed starts false and is set true at the end of every onResume. So
        // this check runs on every resume except the first one after creation. Request code 200
        // is the one onRequestPermissionsResult handles for coarse location.
        if( true == permissionRequestAllowed){
            RuntimePermissionHelper.getInstance(this).checkPermissions(2, 200);
            permissionRequestAllowed = true;
        }

        if (smcConnMgr != null) {
            log.info("Registered Connection Listener and all other listeners");

            // Kept in a field so onPause can tell whether a connection listener was registered
            // before removing it.
            mConnectionListener = new ConnectionListener();
            smcConnMgr.registerConnectionStatusListener(mConnectionListener);

            // These three have no remove call, so they are registered on the first resume only.
            if (!mListenersRegistered) {
                mListenersRegistered = true;
                smcConnMgr.registerNetworksListener(new NetworkAvailableListerner());
                smcConnMgr.registerWifiStateListener(new WifiRadioStateChangeListener());
                smcConnMgr.registerSignalLevelListener(new WifiNetworkSignalChangeListener());
            }

        }

        permissionRequestAllowed = true;

    }

    /**
     * Checks the system write permission and asks the user to grant it if it is missing
     *
     * @return true if permission is granted else returns false
     */

    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        // Runs only when the API level is 23 and the release string is exactly "6.0". Any other
        // build, including another release string on API 23, skips the check and returns true.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.RELEASE.equalsIgnoreCase("6.0")) {
            retVal = Settings.System.canWrite(this);
            if (retVal == false) {
                // Avoids stacking a second dialog when one from an earlier call is still showing.
                if (null == mAlertDialog || !mAlertDialog.isShowing()) {
                    mAlertDialog = new AlertDialog.Builder(this)
                            .setTitle("Set Write settings")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The "package:" URI opens the write-settings page for this
                                    // app rather than the general list.
                                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                    startActivity(intent);
                                }
                            }).create();
                    mAlertDialog.show();
                }
            }
        }
        return retVal;
    }

    /**
     * Handles the pause state of this activity
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (smcConnMgr != null) {
            log.info("Un Registered Connection Listener");
            try {
                // Exceptions are only logged, so a failed removal cannot break onPause.
                if (mConnectionListener != null)
                    smcConnMgr.removeConnectionListener(mConnectionListener);
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }
    }

    /**
     * Launches the target activity.
     * @param activity - target activity to launch
     */
    private void launchActivity(Class<?> activity) {
        Intent i = new Intent(this, activity);
        // If the target is already in the task, the activities above it are finished and it is
        // brought to the front instead of a new copy being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Callbacks for when a view is clicked.
     *
     * @param v the view that is clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // OK and back both just close the screen.
            case R.id.btn_ok:
            case R.id.btn_back:
                finish();
                break;

        }
    }

    /**
     * Handles various events happened with respect to WiFi network connection.
     * For example: key required to connect, invalid key, open browser.
     *
     * @param conStatus
     * @param net
     */
    private void handleWifiEvents(int conStatus, SMCWiFiNetwork net) {
        StringBuilder sb = new StringBuilder();
        // The summary line is added to connectionLog for every status, including codes with no
        // case below.
        sb.append("Received WiFi Connection Status:").append(net.getSsid()).append("->").append(Utils.getConnectionStatusString(mContext, conStatus));
        switch (conStatus) {

            // 113 and 114 both open the key dialog; the flag tells it whether a key was already
            // rejected.
            case 113:
                Log.i(TAG, "WIFI Key required");
                createWifiKeyDialog(net, false);
                break;
            case 114:
                Log.i(TAG, "WIFI Key invalid");
                createWifiKeyDialog(net, true);
                break;
            case 115:
                Log.i(TAG, "Show web page");
                net.getCaptchaUrl();
                break;

        }
        connectionLog.add(sb.toString());


    }

    /**
     * Updates the various UI objects in the activity with current connectivity
     * status
     *
     * @param conStatus
     */
    private void updateStatus(int conStatus, int errorCode, SMCNetwork smcNetwork, int conMode) {

        // A network that is neither Wi-Fi nor mobile (or null) leaves the name and status empty.
        String netName = "";
        String status = "";
        SMCWiFiNetwork net = null;
        boolean showDisconnect = false;
        boolean showRetry = false;
        if (smcNetwork instanceof SMCWiFiNetwork) {

            net = (SMCWiFiNetwork) smcNetwork;
            netName = net.getSsid();

            net.getConfidence();
            if (net.isIpassNetwork()) {
                imgStatusIcon.setVisibility(View.VISIBLE);

                // For a network where isIpassNetwork is true, the text comes from the network's
                // own status rather than conStatus, and the placeholder is replaced with the
                // R.string.ipass_net text.
                status = Utils.getConnectionStatusString(mContext, net.getConnectionStatus());
                if (status != null && !status.isEmpty())
                    status = status.replace("$SHORT_PRODUCT_NAME$", getResources().getString(R.string.ipass_net));
            } else {
                imgStatusIcon.setVisibility(View.INVISIBLE);
                status = Utils.getConnectionStatusString(mContext, conStatus);
            }
            wifiImg.setVisibility(View.VISIBLE);
        } else if (smcNetwork instanceof SMCMobileNetwork) {
            netName = "Mobile";
            status = "online";
        }

        tvNetName.setTextColor(mContext.getResources().getColor(R.color.our_black));
        // Case labels match regardless of position. 111 replaces the text with "connected" and a
        // pink name, then falls into default. 112 shows offline and hides both icons. Any other
        // code shows the name and status computed above.
        switch (conStatus) {
            case 111:
                status = getResources().getString(R.string.connected);
                tvNetName.setTextColor(mContext.getResources().getColor(R.color.our_pink));
                // falls through to show the connected network
            default:
                tvNetName.setText(netName);
                tvConStatus.setText(status);
                tvConStatus.setVisibility(View.VISIBLE);
                if (net != null && net.isIpassNetwork())
                    imgStatusIcon.setVisibility(View.VISIBLE);
                break;

            case 112:
                tvNetName.setText(getResources().getString(R.string.offline));
                tvConStatus.setText("");
                tvConStatus.setVisibility(View.GONE);
                showDisconnect = false;
                showRetry = false;
                imgStatusIcon.setVisibility(View.INVISIBLE);
                wifiImg.setVisibility(View.INVISIBLE);
                break;
        }


        if (errorCode != 0 && conStatus == 121) {
            Utils.getDetailErrorConnectionStatus(errorCode, getApplicationContext());
        }

        switch (conMode) {

            case 1:
                showDisconnect = false;
                break;
            case 2:
            case 3:
                switch (conStatus) {
                    case 106:
                    case 107:
                        showDisconnect = true;
                        showRetry = true;
                        break;

                    case 111:
                        showDisconnect = true;
                        showRetry = false;
                        break;

                    case 112:
                        showDisconnect = false;
                        showRetry = false;
                        break;

                    default:
                        showDisconnect = true;
                        break;
                }
                break;

        }
    }

    /**
     * Updates the listview UI object that has all networks that are in-range.
     * Each network is displayed in one row of the listview by calling the
     * adapter and displayed.
     *
     * @param smcNetworkList
     */
    private void updateNetworkList(SMCNetworkList smcNetworkList) {

        // Every entry is assumed to be an SMCWiFiNetwork. The per-entry cast in displayinLog
        // throws ClassCastException on any other type.
        mNetworkList = (ArrayList<SMCWiFiNetwork>) smcNetworkList.getNetworkList();
        displayinLog(smcNetworkList);

        // A new adapter replaces the old one on each update, so clicks always index into the
        // latest list.
        mWifisAdapter = new WifisAdapter(NetworkActivity.this, -1, mNetworkList);
        lvNetworks.setAdapter(mWifisAdapter);
    }

    private void displayinLog(SMCNetworkList smcNetworkList) {


        StringBuilder sb = new StringBuilder();

        for (SMCNetwork smcNetwork : smcNetworkList.getNetworkList()) {

            SMCWiFiNetwork net = (SMCWiFiNetwork) smcNetwork;
            sb.append(net.getSsid()).append(": Confidence :").append(net.getConfidence()).append("; AccessType: ")
                    .append(net.getAccessType()).append("\r\n");
        }
        Log.i(TAG, "Scanned Networks :" + smcNetworkList.toString());
    }

    /**
     * Called when a WiFi key is required to connect to a network or the
     * given key was rejected.
     *
     * @param net
     * @param invalid - Indicates if the password is invalid and we retry for another password
     */
    private void createWifiKeyDialog(SMCWiFiNetwork net, boolean invalid) {

    }

    /**
     * This routine is implemented to handle UI actions on the ListView
     * for clicking on any of the networks. On click of any of the item, a
     * callback is received here with the network SSID and its respective
     * connect API is called in Libsmc
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * connectionLog is cleared on each user-started connection, so it only holds events for
         * the current attempt. handleWifiEvents appends to it.
         */
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            if (mWifisAdapter != null) {
                SMCWiFiNetwork net = (SMCWiFiNetwork) mWifisAdapter.getItem(position);
                connectionLog.clear();
                String msg = "User Initiated connection on " + net.getSsid();
                Log.i(TAG, msg);
                log.info(msg);
                connectionLog.add(msg);

                // Note: AccessKey is not set before connect is called
                try {
                    if (smcConnMgr != null)
                        smcConnMgr.connect(net);
                } catch (SMCException e) {
                    log.info(e.getMessage());
                }
            }
        }
    }

    /**
     * This is the connection status listener which listen for the connection
     * status from Libsmc. It gets the active network details and the status and
     * displays them in the views.
     */
    private class ConnectionListener implements SMCConnectionManager.ISMCConnectionListener {

        @Override
        public void onConnectionStatusChanged(int connectionStatusCode,
                                              int errorCode, SMCNetwork smcNetwork, int connectionMode) {
            StringBuilder sb = new StringBuilder();
            // Both are hidden first. Only the Wi-Fi branch shows them again, so a mobile or null
            // network leaves them hidden.
            wifiImg.setVisibility(View.INVISIBLE);
            tvVIP.setVisibility(View.INVISIBLE);

            if (smcNetwork instanceof SMCWiFiNetwork) {
                SMCWiFiNetwork activeWiFiNetwork = (SMCWiFiNetwork) smcNetwork;
                sb.append(activeWiFiNetwork.getSsid()).append(" : ").append(Utils.getConnectionStatusString(mContext, activeWiFiNetwork.getConnectionStatus()));

                updateStatus(connectionStatusCode, errorCode, smcNetwork, connectionMode);

                activeWifiNet = activeWiFiNetwork;
                handleWifiEvents(connectionStatusCode, activeWiFiNetwork);
                wifiImg.setImageResource(getWifiImg(activeWiFiNetwork));
                wifiImg.setVisibility(View.VISIBLE);
                // The VIP label is visible only when HippoTools.isPremiumIpass accepts the access
                // type.
                tvVIP.setVisibility(HippoTools.isPremiumIpass(activeWiFiNetwork.getAccessType())
                        ? View.VISIBLE : View.INVISIBLE);

            } else if (smcNetwork instanceof SMCMobileNetwork) {
                SMCMobileNetwork net = (SMCMobileNetwork) smcNetwork;
                sb.append(net.getNetworkTypeStr()).append(" : ").append(net.getCellId());

                // In this listener a mobile network is shown as offline, unlike the
                // "Mobile"/"online" text set in updateStatus.
                tvNetName.setText(getResources().getString(R.string.offline));
                tvConStatus.setText("");
                tvConStatus.setVisibility(View.GONE);
                wifiImg.setVisibility(View.INVISIBLE);

            }


            sb.append(" -> ").append("ConnectionStatusCode:").append(connectionStatusCode).append(" : ")
                    .append(Utils.getConnectionStatusString(mContext, connectionStatusCode))
                    .append("; Error:").append(Utils.getErrorString(errorCode)).append("; ")
                    .append(Utils.getConnectionModeString(connectionMode));

            Log.i(TAG, "ConnectionStatusChanged:" + sb.toString());
            log.info("ConnectionStatusChanged:" + sb.toString());

        }
    }

    /**
     * Each scan result rebuilds the list and adapter. The result code is not checked.
     */
    private class NetworkAvailableListerner implements SMCConnectionManager.ISMCNetworksListener {

        @Override
        public void onNetworksAvailable(SMCNetworkList smcNetworkList, int result) {
            updateNetworkList(smcNetworkList);

        }
    }


    /**
     * The signal level picks the icon only for free networks. Levels 0 to 4 are mapped; any other
     * level, or a non-free network, gets wifi3.
     */
    private int getWifiImg(SMCWiFiNetwork net) {

        if (HippoTools.isFreeNetwork(net)) {

            int signal = net.getUiSignalLevel();

            switch (signal) {

                case 0:
                    return R.drawable.wifi6;
                case 1:
                    return R.drawable.wifi4;
                case 2:
                    return R.drawable.wifi7_copy;
                case 3:
                case 4:
                    return R.drawable.wifi7;

            }
        }

        return R.drawable.wifi3;

    }

    private class WifiRadioStateChangeListener implements SMCConnectionManager.ISMCWifiStateListener {

        @Override
        public void onWiFiRadioStateChanged(int wifiStateCode) {
            log.info("WiFiRadioStateChanged :", wifiStateCode);
        }
    }

    /**
     * The callback implementation that gets called when the RSSI signal level
     * changes
     */
    private class WifiNetworkSignalChangeListener implements SMCConnectionManager.ISMCSignalLevelListener {

        @Override
        public void onSignalLevelChanged(int level) {

            Log.i(TAG, "Signal Level Changed :" + level);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LinearLayout layout = (LinearLayout) findViewById(R.id.network_layout);
        // permissions and grantResults are parallel arrays indexed together.
        for (int index = 0; index < grantResults.length; index++) {
            if (permissions[index].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // On grant, a network scan is started. On denial with "don't ask again" (no
                // rationale to show), the settings prompt is shown once per activity instance,
                // guarded by locationSettingsPromptAllowed.
                if (requestCode == 200) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            SMCCore.getConnectionManager().startScanForNetworks();
                        } catch (SMCException e) {
                            e.printStackTrace();
                        }
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        if (locationSettingsPromptAllowed) {
                            openApplicationSetting(getStringFromResource(R.string.Location),
                                    getStringFromResource(R.string.message), layout);
                            locationSettingsPromptAllowed = false;
                        }
                    }
                }
            } else if (permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Unlike location, the storage settings prompt is shown on every such denial.
                if (requestCode == 250) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        openApplicationSetting(getStringFromResource(R.string.Storage),
                                getStringFromResource(R.string.message), layout);
                    }
                }
            }
        }
    }
}
