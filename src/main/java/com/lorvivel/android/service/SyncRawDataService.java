/*
 * Handles each intent on the IntentService worker thread by logging the DataSyncJobService sync
 * source and asking SyncHelper for a sync tagged with that same source.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.sync.EventLogger;

public class SyncRawDataService extends IntentService {
    public SyncRawDataService(String name) {
        super(name);
    }

    public SyncRawDataService() {
        super(SyncRawDataService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing application context or a null intent ends the call with no log and no sync
        // request.
        if (getApplicationContext() == null || intent == null)
            return;

        EventLogger.getInstance(this).log("Info", Consts.SyncSource.DataSyncJobService.name());
        SyncHelper.requestSync(this, true, false, Consts.SyncSource.DataSyncJobService);
    }
}
