/*
 * Job-scheduler entry point that starts BleDetectionService with the same scan action and command
 * as the intent-service variant, then ends the job.
 */
package com.lorvivel.android.service.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.ble.BleDetectionService;

public class ScanBleJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent bleService = new Intent(this, BleDetectionService.class);
        bleService.setAction("com.lorvivel.android.ACTION_SCAN_BLE");
        bleService.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        startService(bleService);

        // Returning false marks the job finished as soon as the start request is sent.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }
}
