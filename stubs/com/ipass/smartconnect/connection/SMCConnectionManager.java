/*
 * Stand-in for the iPass SmartConnect SDK's connection manager, which no registry serves. It is
 * backed by Android's own Wi-Fi: the networks are the WifiManager's scan results, a connect goes
 * through the WifiManager, and the status follows the device's connection state (WifiManager,
 * ConnectivityManager and their broadcasts and callbacks). Status codes it reports:
 *   100 Wi-Fi off, 101 connecting (after connect), 107 walled garden (a login page never passed),
 *   111 connected, 112 no Wi-Fi connection, 113 key required (a secured network that isn't the
 *   service's: the app gives no key), 115 captcha page (Android reports a captive portal on the
 *   Wi-Fi network; its URL is the network's gateway), then 116 the page was passed, 118 its polling
 *   time ran out (then 107), 119 the network was left.
 * Modes: 1 the OS (a connection not made by the SDK), 3 auto, 4 forced (the user's connect).
 * Auto-connect (off until enabled) works for an activated, not suspended SDK: after a scan, with no
 * Wi-Fi connection, it connects to the strongest service network whose rank (signal, percent)
 * reaches the minimum ranking threshold. Listeners are called on the main thread.
 */
package com.ipass.smartconnect.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMCConnectionManager implements ISMCConnectionManager {

    public interface ISMCConnectionListener {
        void onConnectionStatusChanged(int status, int errorCode, SMCNetwork network, int connectionMode);
    }

    public interface ISMCNetworksListener {
        void onNetworksAvailable(SMCNetworkList networks, int result);
    }

    public interface ISMCWifiStateListener {
        /** WifiManager's Wi-Fi state: 0 disabling, 1 off, 2 enabling, 3 on. */
        void onWiFiRadioStateChanged(int state);
    }

    public interface ISMCSignalLevelListener {
        void onSignalLevelChanged(int level);
    }

    static final int WIFI_DISABLED = 100, ASSOCIATING = 101, WALLED_GARDEN = 107, CONNECTED = 111, OFFLINE = 112,
            KEY_REQUIRED = 113, CAPTCHA = 115, CAPTCHA_PASSED = 116, CAPTCHA_TIMED_OUT = 118, CAPTCHA_LEFT = 119;
    static final int MODE_OS = 1, MODE_AUTO = 3, MODE_FORCED = 4;
    static final long CAPTCHA_TIME_MS = 120000;

    private final Context context;
    private final WifiManager wifi;
    private final ConnectivityManager cm;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ISMCConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ISMCNetworksListener> networksListeners = new CopyOnWriteArrayList<>();
    private final List<ISMCWifiStateListener> wifiStateListeners = new CopyOnWriteArrayList<>();
    private final List<ISMCSignalLevelListener> signalListeners = new CopyOnWriteArrayList<>();
    private boolean autoConnect;
    private int minimumRank;
    private String sdkSsid;
    private int sdkMode = MODE_OS;
    private SMCWiFiNetwork connecting;
    private String captchaGivenUp;
    private SMCConnectionState state;

    private final Runnable captchaTimeout = new Runnable() {
        @Override
        public void run() {
            if (state.getConnectionStatusCode() != CAPTCHA) return;
            captchaGivenUp = ((SMCWiFiNetwork) state.getActiveNetwork()).getSsid();
            report(new SMCConnectionState(CAPTCHA_TIMED_OUT, 0, state.getActiveNetwork(), state.getConnectionMode()));
            refresh();
        }
    };

    public SMCConnectionManager(Context ctx) {
        context = ctx.getApplicationContext();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onBroadcast(intent);
            }
        }, filter);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                refresh();
            }

            @Override
            public void onLost(Network network) {
                refresh();
            }
        }, main);
        state = readState();
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            SMCNetworkList list = networkList();
            for (ISMCNetworksListener l : networksListeners) l.onNetworksAvailable(list, 0);
            autoConnect(list);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, wifi.getWifiState());
            for (ISMCWifiStateListener l : wifiStateListeners) l.onWiFiRadioStateChanged(wifiState);
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            int level = new SMCWiFiNetwork("", intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -100), null).getUiSignalLevel();
            for (ISMCSignalLevelListener l : signalListeners) l.onSignalLevelChanged(level);
        }
        refresh();
    }

    /** The scan's networks, one per SSID (its strongest), strongest first. */
    private List<SMCWiFiNetwork> scanned() {
        Map<String, SMCWiFiNetwork> best = new LinkedHashMap<>();
        List<ScanResult> results = wifi.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (r.SSID == null || r.SSID.isEmpty()) continue;
                SMCWiFiNetwork net = new SMCWiFiNetwork(r.SSID, r.level, r.capabilities);
                if (!best.containsKey(r.SSID) || best.get(r.SSID).rank() < net.rank()) best.put(r.SSID, net);
            }
        }
        List<SMCWiFiNetwork> list = new ArrayList<>(best.values());
        Collections.sort(list, new Comparator<SMCWiFiNetwork>() {
            @Override
            public int compare(SMCWiFiNetwork a, SMCWiFiNetwork b) {
                return b.rank() - a.rank();
            }
        });
        return list;
    }

    /** The scan's networks; the active one carries its status. */
    private SMCNetworkList networkList() {
        ArrayList<SMCWiFiNetwork> list = new ArrayList<>(scanned());
        SMCNetwork active = state == null ? null : state.getActiveNetwork();
        for (int i = 0; i < list.size(); i++) {
            if (active instanceof SMCWiFiNetwork && ((SMCWiFiNetwork) active).getSsid().equals(list.get(i).getSsid())) {
                list.set(i, (SMCWiFiNetwork) active);
            }
        }
        return new SMCNetworkList(list);
    }

    private SMCConnectionState readState() {
        NetworkInfo active = cm.getActiveNetworkInfo();
        boolean up = active != null && active.isConnected();
        SMCNetwork mobile = up && active.getType() == ConnectivityManager.TYPE_MOBILE
                ? new SMCMobileNetwork(active.getSubtypeName(),
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator())
                : null;
        if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return new SMCConnectionState(WIFI_DISABLED, 0, mobile, MODE_OS);
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (up && active.getType() == ConnectivityManager.TYPE_WIFI && info != null) {
            String ssid = info.getSSID().replace("\"", "");
            SMCWiFiNetwork net = new SMCWiFiNetwork(ssid, info.getRssi(), null);
            for (SMCWiFiNetwork n : scanned()) if (n.getSsid().equals(ssid)) net = n;
            if (connecting != null && ssid.equals(connecting.getSsid())) connecting = null;
            net.status = CONNECTED;
            if (!captivePortal()) {
                captchaGivenUp = null;
            } else if (ssid.equals(captchaGivenUp)) {
                net.status = WALLED_GARDEN;
            } else {
                net.status = CAPTCHA;
                net.captchaUrl = "http://" + Formatter.formatIpAddress(wifi.getDhcpInfo().gateway) + "/";
            }
            return new SMCConnectionState(net.status, 0, net, ssid.equals(sdkSsid) ? sdkMode : MODE_OS);
        }
        if (connecting != null) {
            connecting.status = ASSOCIATING;
            return new SMCConnectionState(ASSOCIATING, 0, connecting, sdkMode);
        }
        return new SMCConnectionState(OFFLINE, 0, mobile, MODE_OS);
    }

    private boolean captivePortal() {
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    private static String key(SMCConnectionState s) {
        SMCNetwork net = s.getActiveNetwork();
        return s.getConnectionStatusCode() + ":" + s.getConnectionMode() + ":"
                + (net instanceof SMCWiFiNetwork ? ((SMCWiFiNetwork) net).getSsid() : String.valueOf(net != null));
    }

    /** Reads the device's state again and reports a change to the connection listeners. */
    private void refresh() {
        SMCConnectionState old = state;
        state = readState();
        if (key(old).equals(key(state))) return;
        if (old.getConnectionStatusCode() == CAPTCHA) {
            main.removeCallbacks(captchaTimeout);
            SMCNetwork now = state.getActiveNetwork();
            boolean stayed = now instanceof SMCWiFiNetwork
                    && ((SMCWiFiNetwork) now).getSsid().equals(((SMCWiFiNetwork) old.getActiveNetwork()).getSsid());
            if (state.getConnectionStatusCode() != WALLED_GARDEN) {
                report(new SMCConnectionState(stayed ? CAPTCHA_PASSED : CAPTCHA_LEFT, 0, old.getActiveNetwork(), old.getConnectionMode()));
            }
        }
        if (state.getConnectionStatusCode() == CAPTCHA) main.postDelayed(captchaTimeout, CAPTCHA_TIME_MS);
        report(state);
    }

    private void report(SMCConnectionState s) {
        for (ISMCConnectionListener l : connectionListeners) {
            l.onConnectionStatusChanged(s.getConnectionStatusCode(), s.getConnectionErrorCode(), s.getActiveNetwork(), s.getConnectionMode());
        }
    }

    private void autoConnect(SMCNetworkList list) {
        try {
            if (!autoConnect || !SMCCore.isActivated() || SMCCore.isSuspended() || connecting != null
                    || state.getActiveNetwork() instanceof SMCWiFiNetwork) return;
            for (SMCNetwork n : list.getNetworkList()) {
                SMCWiFiNetwork net = (SMCWiFiNetwork) n;
                if (net.isIpassNetwork() && net.rank() >= minimumRank) {
                    connect(net, MODE_AUTO);
                    return;
                }
            }
        } catch (SMCException e) {
            android.util.Log.e("SMCConnectionManager", "auto-connect: " + e.getMessage());
        }
    }

    @Override
    public void connect(SMCWiFiNetwork network) throws SMCException {
        connect(network, MODE_FORCED);
    }

    private void connect(SMCWiFiNetwork network, int mode) throws SMCException {
        if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) throw new SMCException("Wi-Fi is off");
        if (network.needsKey()) {
            report(new SMCConnectionState(KEY_REQUIRED, 0, network, mode));
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + network.getSsid() + "\"";
        config.allowedKeyManagement.set("IPASS_PREMIUM".equals(network.getAccessType())
                ? WifiConfiguration.KeyMgmt.WPA_EAP : WifiConfiguration.KeyMgmt.NONE);
        int id = wifi.addNetwork(config);
        if (id == -1 || !wifi.enableNetwork(id, true)) throw new SMCException("Android refused " + network.getSsid());
        sdkSsid = network.getSsid();
        sdkMode = mode;
        connecting = network;
        refresh();
        wifi.reconnect();
        refresh();
    }

    @Override
    public SMCNetworkList getNetworks() throws SMCException {
        if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) throw new SMCException("Wi-Fi is off");
        return networkList();
    }

    @Override
    public SMCConnectionState getConnectionState() {
        refresh();
        return state;
    }

    @Override
    public int getWiFiState() {
        return wifi.getWifiState();
    }

    @Override
    public void startScanForNetworks() {
        wifi.startScan();
    }

    @Override
    public void resetCaptchaPollingTime() {
        if (state.getConnectionStatusCode() == CAPTCHA) {
            main.removeCallbacks(captchaTimeout);
            main.postDelayed(captchaTimeout, CAPTCHA_TIME_MS);
        }
    }

    @Override
    public void enableAutoConnect(boolean enable) {
        autoConnect = enable;
    }

    @Override
    public boolean isAutoConnectEnabled() {
        return autoConnect;
    }

    @Override
    public void setMinimumRankingThreshold(int rank) {
        minimumRank = rank;
    }

    @Override
    public void registerConnectionStatusListener(ISMCConnectionListener listener) {
        connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionListener(ISMCConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    @Override
    public void registerNetworksListener(ISMCNetworksListener listener) {
        networksListeners.add(listener);
    }

    @Override
    public void registerWifiStateListener(ISMCWifiStateListener listener) {
        wifiStateListeners.add(listener);
    }

    @Override
    public void registerSignalLevelListener(ISMCSignalLevelListener listener) {
        signalListeners.add(listener);
    }
}
