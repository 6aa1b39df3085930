package com.lorvivel.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * The SDK's controller. For now only what the database tables read: the configuration and the host
 * app's name.
 */
public class LorvivelManager {

    private static LorvivelManager instance;

    private LorvivelConfig config = new LorvivelConfig();

    public static synchronized LorvivelManager getInstance() {
        if (instance == null) {
            instance = new LorvivelManager();
        }
        return instance;
    }

    public LorvivelConfig getConfig() {
        return config;
    }

    public static String getAppName(Context context) {
        return NetworkUtils.getAppName(context);
    }

    /**
     * Runs the job once, after the delay, on the given network type (0: any or none).
     */
    public void scheduleJob(Context context, int jobId, long delay, Class<? extends JobService> jobClass, int networkType, PersistableBundle extras) {
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, jobClass))
                .setMinimumLatency(delay)
                .setRequiredNetworkType(networkType);
        if (extras != null) {
            builder.setExtras(extras);
        }
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }
}
