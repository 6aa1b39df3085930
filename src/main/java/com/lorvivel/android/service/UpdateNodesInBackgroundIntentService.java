/*
 * Relays each non-null intent to LorvivelService as a command extra and does no other work.
 * SyncNodesJobService starts it.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

public class UpdateNodesInBackgroundIntentService extends IntentService {
    public UpdateNodesInBackgroundIntentService(String name) {
        super(name);
    }

    public UpdateNodesInBackgroundIntentService() {
        super(UpdateNodesInBackgroundIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or missing application context returns without starting LorvivelService.
        if (getApplicationContext() == null || intent == null)
            return;


        final Intent service = new Intent(getApplicationContext(), LorvivelService.class);
        // Forwards command 3 to LorvivelService through this extra; this service does no node work
        // itself.
        service.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        getApplicationContext().startService(service);
    }
}
