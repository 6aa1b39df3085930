/*
 * Job-scheduler form of the activity/location watchdog, with the same two restarts as the
 * intent-service form.
 */
package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorvivel.sync.ActivityRecognitionService;
import com.lorvivel.sync.ServiceRestarterAlarm;

public class ActivityLocationWatchdogJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        ActivityRecognitionService.restartActivityRegistration(this, LorvivelService.class);
        ServiceRestarterAlarm.restartLocationIfNecessary(this, LorvivelService.class);
        // Returning false tells the scheduler the work already finished on this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means a stopped job is not rescheduled.
        return false;
    }
}
