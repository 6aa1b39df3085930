package com.lorvivel.android.service;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lorvivel.sync.LorvivelManager;

public class LorvivelGcmTaskService extends GcmTaskService {
    /**
     * Starts the scan service that matches the task's tag.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        if("wifi_devices_scan".equals(taskParams.getTag())) {
            startService(LorvivelManager.getInstance().createWifiScanIntent(this));
        } else if ("visible_routers_scan".equals(taskParams.getTag())){
            startService(LorvivelManager.getInstance().createVisibleRoutersScanIntent(this));
        }
        // Unknown tags are ignored, and success is reported for every tag so the task is never
        // retried.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
