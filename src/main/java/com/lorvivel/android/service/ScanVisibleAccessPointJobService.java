package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * Job that only starts VisibleAccessPointsService and finishes at once.
 */
public class ScanVisibleAccessPointJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        startService(new Intent(this, VisibleAccessPointsService.class));
        return false; // nothing async
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped run is not rescheduled.
        return false;
    }
}
