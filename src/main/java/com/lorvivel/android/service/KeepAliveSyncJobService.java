package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.LorvivelManager;

import java.util.List;

/**
 * Periodic job that restarts data collection through the coordinator when no service of this
 * package outside the SDK's own set is running.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class KeepAliveSyncJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        EventLogger logger = EventLogger.getInstance(getApplicationContext());
        if (!hasUnknownServicesRunning()) {
            logger.log("KeepAlive", "Services are down. restarting data collection...");
            LorvivelManager.getInstance().startCoordinator(getApplicationContext());
        } else {
            logger.log("KeepAlive", "Services are active");
        }

        // False tells the scheduler the work is already finished, so no jobFinished call is
        // expected.
        return false; //No async
    }

    /**
     * Counts the running services of this package other than the SDK's own ones.
     */
    @SuppressWarnings("deprecation")
    private boolean hasUnknownServicesRunning(){
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            int unknownServices = 0;
            if (services != null && services.size() > 0) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    if(service.service.getPackageName().equals(getPackageName())) {
                        // Matching is by suffix of the short class name, so any service whose name
                        // ends with one of these is treated as the SDK's own.
                        if (!(service.service.getShortClassName().endsWith("LorvivelService") || service.service.getShortClassName().endsWith("WeaveLorvivelService") || service.service.getShortClassName().endsWith("KeepAliveSyncJobService") || service.service.getShortClassName().endsWith("LorvivelCoordinator") || service.service.getShortClassName().endsWith("DataSyncJobService"))) {
                            unknownServices++;
                        }
                    }
                }

                if (unknownServices > 0) {
                    return true;
                }
            }
        } catch (Exception e){
            // Any failure is logged and falls through to false, which makes onStartJob restart
            // collection.
            EventLogger.getInstance(getApplicationContext()).log("KeepAlive", e.getMessage());
        }
        return false; // no other services are running, or the check failed
     }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to reschedule an interrupted run.
        return false;
    }
}
