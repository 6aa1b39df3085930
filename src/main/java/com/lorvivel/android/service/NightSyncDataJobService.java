package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.sync.LorvivelManager;

import java.util.Calendar;

/**
 * Periodic job that either starts the night sync service or broadcasts a sync request, depending
 * on the local hour.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NightSyncDataJobService extends JobService{

    @Override
    public boolean onStartJob(JobParameters params) {
        // 2-23 do a sync call
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hours 2 through 22 start the night sync service; 23, 0 and 1 only broadcast a sync
        // request tagged NightSyncJob.
        if (hour < 23 && hour >= 2){
            Context context = getApplicationContext();
            context.startService(LorvivelManager.getInstance().createNightSyncIntent(context, false));
        } else {
            Intent syncIntent = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
            syncIntent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.NightSyncJob);
            getApplicationContext().sendBroadcast(syncIntent);
        }

        return false; // nothing async
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped run is not rescheduled.
        return false;
    }


}
