/*
 * Records the access points seen in one Wi-Fi scan per start. onCreate registers a receiver for
 * scan-result broadcasts, and onStartCommand checks location permission through StateAlertManager
 * before calling startScan. When results arrive, the receiver passes them to RatatouilleTracker,
 * writes each one to VisibleAccessPointsTable and stops the service. onDestroy then unregisters
 * the receiver.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.VisibleAccessPointsTable;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.RatatouilleTracker;

import java.util.List;

public class VisibleAccessPointsService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate means repeated starts of a running service do not add more
        // receivers, since onCreate runs once per service instance.
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifiManager.getScanResults();
                RatatouilleTracker.getInstance(context.getApplicationContext()).updateVisibleAccessPointsChannelData(scanResults);
                // One timestamp is taken before the loop so every access point from this scan is
                // stored with the same time and reads back as one scan.
                long timeStamp = System.currentTimeMillis();

                for (int i = 0; i < scanResults.size(); i++) {
                    // Each result becomes its own row. The gateway IP is looked up again for every
                    // row, and every row is tagged with the continuous source.
                    VisibleAccessPointsTable.getInstance().insertAccessPoint(
                            getApplicationContext(),
                            scanResults.get(i),
                            timeStamp,
                            "",
                            NetworkUtils.getGatewayIp(context),
                            Consts.Source.continuous);
                }
            }

            // The service stops after the first scan-results broadcast it receives, whether this
            // service's startScan or another scan caused it.
            stopSelf();
        }};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // If handleLocationRequest returns false, no scan is requested, the reason is logged and
        // the service stops at once.
        if (!StateAlertManager.getInstance().handleLocationRequest(this)) {
            EventLogger.getInstance(this).log("Location", "Can't trigger " + "VisibleAccessPointsService, location permission is not granted by the user");
            stopSelf();
        } else {
            // If startScan throws, the exception is only logged, and the service stays up until a
            // scan-results broadcast arrives or it is stopped some other way.
            try {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                wifiManager.startScan();
            } catch (Exception e) {
                e.printStackTrace();
                EventLogger.getInstance(getApplicationContext()).log("Exception", e.getMessage());
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after its process is
        // killed unless a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(scanResultsReceiver);
        }catch (Exception e){
            // receiver may already be unregistered
        }

    }
}
