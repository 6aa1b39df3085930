/*
 * Runs SyncHelper.syncSecondaryCollections when the job starts and reports the job finished at
 * once. It implements CollectionListener, but all five callbacks are empty, so any collection
 * results delivered to this object are ignored.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.android.object.CollectionItem;
import com.lorvivel.sync.CollectionListener;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncSecondaryCollectionsJobService extends JobService implements CollectionListener {

    @Override
    public boolean onStartJob(JobParameters params) {
        // JobService callbacks run on the main thread, so this sync call blocks it unless
        // SyncHelper moves the work elsewhere.
        SyncHelper.syncSecondaryCollections(getApplicationContext());

        // False means the system does not wait for a later jobFinished call and holds nothing for
        // this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onItemResult(CollectionItem item, boolean exists) {

    }

    @Override
    public void onItemReceived(CollectionItem item) {

    }

    @Override
    public void onItemsReceived(ArrayList<CollectionItem> objects) {

    }

    @Override
    public void onItemsUpdated(ArrayList<CollectionItem> objects) {

    }

    @Override
    public void onIdsReceived(ArrayList<Object> ids) {
    }
}
