package com.lorvivel.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.database.DatabaseManager;
import com.lorvivel.android.service.ActivityLocationWatchdogJobService;
import com.lorvivel.android.service.DataSyncJobService;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.service.DeviceStateJobService;
import com.lorvivel.android.service.KeepAliveSyncJobService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.MiscEventsService;
import com.lorvivel.android.service.NightSyncDataService;
import com.lorvivel.android.service.ScanVisibleAccessPointIntentService;
import com.lorvivel.android.service.ScanVisibleAccessPointJobService;
import com.lorvivel.android.service.StepDetectionService;
import com.lorvivel.android.service.SyncNodesJobService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.service.SyncSecondaryCollectionsJobService;
import com.lorvivel.android.service.UpdateNodesInBackgroundIntentService;
import com.lorvivel.android.service.ble.ScanBleJobService;

import java.util.Calendar;

/**
 * The SDK's controller: starts it in a host app, reads the server's data after a sign-in, and
 * starts and schedules the collection and sync services in the app that the coordination elects.
 */
public class LorvivelManager {

    /** Periodic jobs of the elected app (281 is the night sync's, 555 and 123321 are taken too). */
    static final int JOB_KEEP_ALIVE = 101;
    static final int JOB_DATA_SYNC = 102;
    static final int JOB_SECONDARY_SYNC = 103;
    static final int JOB_NODES_SYNC = 104;
    static final int JOB_NIGHT_SYNC = 281;
    /** Periodic collection jobs of the elected app. */
    static final int JOB_DEVICE_STATE = 105;
    static final int JOB_WATCHDOG = 106;
    static final int JOB_BLE_SCAN = 107;
    static final int JOB_ACCESS_POINTS_SCAN = 108;

    private static final String KEY_APP_ID = "KEY_APP_ID";
    private static final String KEY_PLACES_REFRESH = "KEY_LAST_PLACE_CLUSTERS_REFRESH";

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
     * The host app starts the SDK: with a session, collection starts again.
     */
    public void init(Context context, LorvivelConfig config) {
        if (config != null) {
            this.config = config;
        }
        if (AuthUtils.isLoggedIn(context)) {
            startCoordinator(context);
        }
    }

    /**
     * After a sign-in (appId: the app signed in for, or null for the one signed in before): the
     * server's definitions, nodes, labels, devices, subscriptions, capabilities and authorized apps
     * are read, the version is checked, and collection starts in the elected app.
     */
    public void onLogin(Context context, String appId) {
        AuthManager authManager = AuthManager.getInstance(context);
        if (appId != null) {
            authManager.edit().putString(KEY_APP_ID, appId).commit();
        } else {
            appId = authManager.getPreferences().getString(KEY_APP_ID, null);
        }
        FetchEventDefinitionsCommand.startCommand(context);
        startCommand(context, 3);
        startCommand(context, 61);
        FetchDevicesCommand.startCommand(context);
        SyncSubscriptionsCommand.startSubscriptionSync(context);
        FetchCapabilitiesCommand.sendFetchCapabilitiesIntent(context, appId);
        startCommand(context, 4);
        VersionChecker.startVersionCheck(context);
        startCoordinator(context);
    }

    /**
     * Starts LorvivelService with a command code that has no start helper of its own.
     */
    public static void startCommand(Context context, int command) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", command);
        context.startService(intent);
    }

    /**
     * Elects the app that collects; it then starts its services, the others stop theirs.
     */
    public void startCoordinator(Context context) {
        LorvivelCoordinator.startCoordination(context);
    }

    /**
     * This app collects: its periodic syncs are scheduled, the night sync is armed and the
     * collection services are started.
     */
    public void startServices(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            schedulePeriodicJob(context, JOB_KEEP_ALIVE, config.delay25Min, KeepAliveSyncJobService.class, JobInfo.NETWORK_TYPE_NONE);
            schedulePeriodicJob(context, JOB_DATA_SYNC, config.delay1Hour, DataSyncJobService.class, JobInfo.NETWORK_TYPE_ANY);
            schedulePeriodicJob(context, JOB_SECONDARY_SYNC, Consts.MIN_UPLOAD_INTERVAL, SyncSecondaryCollectionsJobService.class, JobInfo.NETWORK_TYPE_ANY);
            schedulePeriodicJob(context, JOB_NODES_SYNC, config.delay1Hour, SyncNodesJobService.class, JobInfo.NETWORK_TYPE_ANY);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + config.delay1Hour, config.delay1Hour,
                    servicePendingIntent(context, JOB_DATA_SYNC, new Intent(context, SyncRawDataService.class)));
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + Consts.MIN_UPLOAD_INTERVAL, Consts.MIN_UPLOAD_INTERVAL,
                    servicePendingIntent(context, JOB_SECONDARY_SYNC, new Intent(context, SyncSecondaryCollectionsIntentService.class)));
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + config.delay1Hour, config.delay1Hour,
                    servicePendingIntent(context, JOB_NODES_SYNC, new Intent(context, UpdateNodesInBackgroundIntentService.class)));
        }
        scheduleNightSync(context);
        if (config.sensorsEnabled) {
            context.startService(new Intent(context, MiscEventsService.class));
            context.startService(new Intent(context, DeviceIdleService.class));
            context.startService(new Intent(context, StepDetectionService.class));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            schedulePeriodicJob(context, JOB_DEVICE_STATE, config.delay1Hour, DeviceStateJobService.class, JobInfo.NETWORK_TYPE_NONE);
            if (config.geolocationEnabled) {
                schedulePeriodicJob(context, JOB_WATCHDOG, config.delay25Min, ActivityLocationWatchdogJobService.class, JobInfo.NETWORK_TYPE_NONE);
            }
            schedulePeriodicJob(context, JOB_BLE_SCAN, config.delay25Min, ScanBleJobService.class, JobInfo.NETWORK_TYPE_NONE);
            if (config.wifiScanEnabled) {
                schedulePeriodicJob(context, JOB_ACCESS_POINTS_SCAN, config.delay25Min, ScanVisibleAccessPointJobService.class, JobInfo.NETWORK_TYPE_NONE);
            }
        }
        if (config.geolocationEnabled) {
            ServiceRestarterAlarm.restartLocationIfNecessary(context, LorvivelService.class);
            ActivityRecognitionService.restartActivityRegistration(context, LorvivelService.class);
        }
    }

    /**
     * Another app collects, or the user signed out: this app's jobs, alarms and services stop.
     */
    public void stopServices(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int jobId : new int[]{JOB_KEEP_ALIVE, JOB_DATA_SYNC, JOB_SECONDARY_SYNC, JOB_NODES_SYNC, JOB_NIGHT_SYNC,
                    JOB_DEVICE_STATE, JOB_WATCHDOG, JOB_BLE_SCAN, JOB_ACCESS_POINTS_SCAN}) {
                JobManager.getInstance().cancelJob(context, jobId, null);
            }
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(servicePendingIntent(context, JOB_DATA_SYNC, new Intent(context, SyncRawDataService.class)));
            alarmManager.cancel(servicePendingIntent(context, JOB_SECONDARY_SYNC, new Intent(context, SyncSecondaryCollectionsIntentService.class)));
            alarmManager.cancel(servicePendingIntent(context, JOB_NODES_SYNC, new Intent(context, UpdateNodesInBackgroundIntentService.class)));
        }
        cancelNightSync(context);
        context.stopService(new Intent(context, NightSyncDataService.class));
        context.stopService(new Intent(context, MiscEventsService.class));
        context.stopService(new Intent(context, DeviceIdleService.class));
        context.stopService(new Intent(context, StepDetectionService.class));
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

    private void schedulePeriodicJob(Context context, int jobId, long period, Class<? extends JobService> jobClass, int networkType) {
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, jobClass))
                .setPeriodic(period)
                .setPersisted(true)
                .setRequiredNetworkType(networkType);
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }

    public Intent createNightSyncIntent(Context context, boolean start) {
        Intent intent = new Intent(context, NightSyncDataService.class);
        intent.putExtra("NIGHT_SYNC_START", start);
        return intent;
    }

    /**
     * Arms the next night window: at 23:00 the night sync service schedules its sync job, which
     * stops itself when the night is over.
     */
    public void scheduleNightSync(Context context) {
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 0);
        night.set(Calendar.SECOND, 0);
        night.set(Calendar.MILLISECOND, 0);
        if (night.getTimeInMillis() <= System.currentTimeMillis()) {
            night.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, night.getTimeInMillis(),
                servicePendingIntent(context, JOB_NIGHT_SYNC, createNightSyncIntent(context, true)));
    }

    public void cancelNightSync(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(servicePendingIntent(context, JOB_NIGHT_SYNC, createNightSyncIntent(context, true)));
    }

    private static PendingIntent servicePendingIntent(Context context, int requestCode, Intent intent) {
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * A Wi-Fi scan (StartWifiScanCommand, code 20).
     */
    public Intent createWifiScanIntent(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 20);
        return intent;
    }

    /**
     * A scan of the visible access points (ScanVisibleAccessPointIntentService).
     */
    public Intent createVisibleRoutersScanIntent(Context context) {
        return new Intent(context, ScanVisibleAccessPointIntentService.class);
    }

    /**
     * The channels just reached the server, which clusters them into places: the places to watch
     * are read again, at most once an hour.
     */
    public void refreshPlaceClustersIfNeeded(Context context) {
        AuthManager authManager = AuthManager.getInstance(context);
        long now = System.currentTimeMillis();
        if (config.geolocationEnabled && now - authManager.getPreferences().getLong(KEY_PLACES_REFRESH, 0) >= config.delay1Hour) {
            authManager.edit().putLong(KEY_PLACES_REFRESH, now).commit();
            LocationRegistrationCommand.startRegistration(context, true);
        }
    }

    /**
     * Signs out: collection stops, the session and the collected data are dropped, and the other
     * apps with the SDK are told so that one of them takes over.
     */
    public void logout(Context context) {
        stopServices(context);
        AuthManager authManager = AuthManager.getInstance(context);
        authManager.setAccessToken(null);
        authManager.setSdkToken(null);
        authManager.setUserToken(null);
        authManager.setRefreshToken(null);
        DatabaseManager.getInstance(context).deleteDatabase(context);
        Intent intent = new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT");
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
