/*
 * Keeps one lazily created JobManager, shared across the process, and cancels scheduled jobs by
 * their id through the system JobScheduler.
 */
package com.lorvivel.sync;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * The SDK's scheduled jobs.
 */
public class JobManager {

    private static JobManager instance;

    public static synchronized JobManager getInstance() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Cancellation goes by jobId alone; jobClass is not read, so callers may pass null.
     */
    public void cancelJob(Context context, int jobId, Class<?> jobClass) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(jobId);
    }
}
