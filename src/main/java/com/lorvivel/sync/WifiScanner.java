/*
 * Runs one Wi-Fi scan at a time for the whole process and stores what it sees. startScan registers
 * a receiver and asks WifiManager to scan. When results arrive, the receiver checks location
 * permission, reads the results and unregisters itself, then records the connected BSSID. It
 * writes every access point to VisibleAccessPointsTable with the scan time and gateway IP, then
 * sends the saved PendingIntent and notifies the listener. scanLock guards the in-progress flag,
 * the receiver registration and the result fields shared by startScan and the broadcast callback.
 */
package com.lorvivel.sync;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.VisibleAccessPointsTable;
import com.lorvivel.android.statealert.StateAlertManager;

import java.util.List;

public class WifiScanner {
    private static WifiScanner instance = null;
    private WifiManager wifiManager;
    private PendingIntent pendingIntent;
    private ConnectivityManager connectivityManager;
    private String bssid;
    private Context context;
    private ScanListener scanListener;
    /**
     * Time at which the latest results broadcast arrived; every access point from that scan is
     * stored with this time.
     */
    private long lastScanTime = 0;
    private List<ScanResult> scanResults;
    /**
     * True from a successful startScan until results are read. While it is true the receiver is
     * already registered, so it is not registered again.
     */
    private Boolean scanInProgress = false;
    private final Object scanLock = new Object();

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                synchronized (scanLock) {
                    lastScanTime = System.currentTimeMillis();
                    // Without location permission, or when reading results throws, the receiver
                    // stays registered and scanInProgress stays true. The next results broadcast
                    // is then handled instead.
                    if (!StateAlertManager.getInstance().handleLocationRequest(WifiScanner.this.context)) {
                        EventLogger.getInstance(WifiScanner.this.context).log("Info", "No location permissions, can't get scan results");
                    } else {
                        try {
                            scanResults = wifiManager.getScanResults();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        if (scanResults != null) {
                            EventLogger.getInstance(WifiScanner.this.context).log("Info", "VisibleAccessPoints scan result received [" + scanResults.size() + "]");
                            WifiScanner.this.context.unregisterReceiver(WifiScanner.this.scanReceiver);
                            scanInProgress = false;

                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                            // A connected or connecting Wi-Fi network supplies the BSSID stored
                            // with each result; otherwise null is stored.
                            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                WifiScanner.this.setBssid(wifiInfo.getBSSID());
                                RatatouilleTracker.getInstance(context).updateRouterChannelData(wifiInfo);
                            } else {
                                WifiScanner.this.setBssid(null);
                            }

                            final String gatewayIp = NetworkUtils.getGatewayIp(WifiScanner.this.context);

                            for (ScanResult result : scanResults) {
                                VisibleAccessPointsTable.getInstance().insertAccessPoint(WifiScanner.this.context, result, WifiScanner.this.lastScanTime, getBssid(), gatewayIp, Consts.Source.continuous);
                            }

                            WifiScanner.this.sendPendingIntent();
                            if (WifiScanner.this.scanListener != null) {
                                WifiScanner.this.scanListener.onScanFinished();
                            }
                        }
                    }
                }
            }
        }
    };
    private IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    private WifiScanner(Context ctx) {
        // Keeps the application context, which lives as long as the process, so the singleton
        // never holds a shorter-lived context.
        context = ctx.getApplicationContext();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiScanner getInstance(Context context) {
        if (instance == null) {
            instance = new WifiScanner(context);
        }
        return instance;
    }

    public void startScan(PendingIntent pendingIntent) {
        synchronized (this.scanLock) {
            // Scans when Wi-Fi is on, or from API 18 when scanning is allowed while Wi-Fi is off.
            // Otherwise nothing happens and the PendingIntent is not kept.
            if (this.wifiManager.isWifiEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && this.wifiManager.isScanAlwaysAvailable())) {
                EventLogger.getInstance(this.context).log("Info", "VisibleAccessPointsService start scan...");
                // Registered before startScan so the results broadcast cannot arrive unheard; a scan
                // still in progress has it registered already.
                if (!this.scanInProgress) {
                    this.context.registerReceiver(this.scanReceiver, this.scanFilter);
                }
                if (this.wifiManager.startScan()) {
                    this.scanInProgress = true;
                    // A later successful call replaces the saved PendingIntent, so only the newest
                    // one is sent when results arrive.
                    this.pendingIntent = pendingIntent;
                } else if (!this.scanInProgress) {
                    // Undoes this call's registration when the scan request is refused; if a scan
                    // is still pending, the receiver is left registered for it.
                    this.context.unregisterReceiver(this.scanReceiver);
                }
            }
        }
    }

    protected void sendPendingIntent() {
        // Nothing is sent when no PendingIntent was saved, and a cancelled PendingIntent is
        // printed and ignored.
        if (this.pendingIntent != null) {
            try {
                this.pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public interface ScanListener {
        void onScanFinished();
    }

}
