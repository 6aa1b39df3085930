/*
 * Calls SyncHelper.syncSecondaryCollections on the IntentService worker thread for each intent it
 * receives, whatever the intent holds. The no-argument constructor is the one Android uses to
 * create the service.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.database.SyncHelper;

public class SyncSecondaryCollectionsIntentService extends IntentService {
    public SyncSecondaryCollectionsIntentService(final String name) {
        super(name);
    }

    public SyncSecondaryCollectionsIntentService() {
        super(SyncSecondaryCollectionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        SyncHelper.syncSecondaryCollections(getApplicationContext());
    }
}
