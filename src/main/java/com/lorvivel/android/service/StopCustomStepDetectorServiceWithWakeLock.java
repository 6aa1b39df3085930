/*
 * Runs as a scheduled job that logs its start, broadcasts the action
 * "com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID" and cancels job 555 through JobManager, all on
 * the job's start call.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.JobManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StopCustomStepDetectorServiceWithWakeLock extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " onStartJob");
        sendBroadcast(new Intent("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID"));
        JobManager.getInstance().cancelJob(this, 555, null);
        // Returning false tells the system the job finished inside onStartJob, so it holds nothing
        // for this job afterwards.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
