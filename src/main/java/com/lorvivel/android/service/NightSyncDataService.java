package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.sync.LorvivelManager;

import java.util.Random;

/**
 * This service is responsible for the scheduling of the night sync job.
 * On API21+ a JobService is scheduled on the JobScheduler, @see NightSyncDataJobService
 */

public class NightSyncDataService extends BaseService{
    private JobScheduler jobScheduler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, does nothing. Without the NIGHT_SYNC_START
        // extra the job is scheduled; only an explicit false removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                intent != null){
            // set
            if (intent.getBooleanExtra("NIGHT_SYNC_START",true)){
                // The fixed id 281 means scheduling again replaces the existing job rather than
                // adding a second one.
                JobInfo.Builder builder = new JobInfo.Builder(281, new ComponentName(getApplicationContext(), NightSyncDataJobService.class));
                builder.setPersisted(true); // set the job as persisted on reboot
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

                // add up to 58 seconds of random jitter to the period
                long period = 1200000L + 1000L*new Random().nextInt(59);

                // Example: nextInt returning 30 gives 1,230,000 ms; the full range is 1,200,000 to
                // 1,258,000 ms.
                builder.setPeriodic(period); // Start job every 20m - 21m
                jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            } else {
                // remove
                jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if(jobScheduler != null && getPendingJobCount() != 0){
                    // The scheduler is fetched here too, so an instance that did not schedule the
                    // job (as after a process restart) still removes it. Only the night job is
                    // removed; the app's other jobs keep running.
                    jobScheduler.cancel(281);

                    LorvivelManager.getInstance().cancelNightSync(getApplicationContext());
                    LorvivelManager.getInstance().scheduleNightSync(getApplicationContext());
                }
            }
        }

        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getPendingJobCount(){
        // Returns 0 when the scheduler is unset or reports no pending jobs.
        return jobScheduler != null && jobScheduler.getAllPendingJobs() != null && !jobScheduler.getAllPendingJobs().isEmpty() ? jobScheduler.getAllPendingJobs().size() : 0;
    }

}
