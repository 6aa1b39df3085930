/*
 * Forwards each incoming work intent to BleDetectionService as a scan request, so the scan itself
 * runs in that service and not on this worker thread.
 */
package com.lorvivel.android.service.ble;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.ble.BleDetectionService;

public class ScanBleIntentService extends IntentService {
    public ScanBleIntentService(String name) {
        super(name);
    }

    public ScanBleIntentService() {
        super(ScanBleIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent bleService = new Intent(this, BleDetectionService.class);
        // The action and the command value 1 are the only data passed on. Nothing from the
        // incoming intent is copied.
        bleService.setAction("com.lorvivel.android.ACTION_SCAN_BLE");
        bleService.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        startService(bleService);
    }
}
