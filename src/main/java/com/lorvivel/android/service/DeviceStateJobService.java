/*
 * Periodic job that asks DeviceStateMonitorService to log all device states and starts
 * PressureTrackerService. Both are started from this call, so the job reports completion right
 * away.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeviceStateJobService  extends JobService {

    @Override public boolean onStartJob(JobParameters params) {
        Intent logDeviceIntent = new Intent(this, DeviceStateMonitorService.class);
        logDeviceIntent.setAction("com.lorvivel.LOG_ALL_DEVICE_STATES");
        startService(logDeviceIntent);

        Intent pressureTrackerIntent = new Intent(this, PressureTrackerService.class);
        startService(pressureTrackerIntent);

        // False marks the job finished once both service starts are issued.
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}
