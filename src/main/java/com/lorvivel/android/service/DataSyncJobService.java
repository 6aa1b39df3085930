/*
 * Job that logs its sync source and requests a data sync marked DataSyncJobService as the source.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.sync.EventLogger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DataSyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        EventLogger.getInstance(this).log("Info", Consts.SyncSource.DataSyncJobService.name());
        SyncHelper.requestSync(this, true, false, Consts.SyncSource.DataSyncJobService);
        // The sync request is handed off inside this call, so the job reports itself done right
        // away.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
