package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

public class ScanVisibleAccessPointIntentService extends IntentService {

    public ScanVisibleAccessPointIntentService(String name) {
        super(name);
    }

    /**
     * No-arg constructor used when the system instantiates the service; each request is only
     * forwarded to VisibleAccessPointsService.
     */
    public ScanVisibleAccessPointIntentService(){
        super(ScanVisibleAccessPointIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent){
        Intent scanService = new Intent(this, VisibleAccessPointsService.class);
        startService(scanService);
    }

}
