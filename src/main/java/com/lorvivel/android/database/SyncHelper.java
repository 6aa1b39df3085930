/*
 * Decides whether to sync and turns that decision into LorvivelService start commands. requestSync
 * either syncs at once, checks shouldSync on the calling thread, or checks it in an AsyncTask and
 * syncs from onPostExecute; performSync then starts the primary commands. syncSecondaryCollections
 * starts six other commands tagged SyncSecondaryCollections, and scheduleSync broadcasts a
 * data-sync action now or later through an alarm. getHandlers lists the Prunable tables that
 * shouldSync consults.
 */
package com.lorvivel.android.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.LorvivelStarter;

import java.util.ArrayList;

/**
 * Static entry points that turn sync requests into LorvivelService start intents. Each intent carries
 * a command number and the sync source.
 */
public class SyncHelper {


    /**
     * A new list is built on each call from the five table singletons; shouldSync walks it in this
     * order and stops at the first prunable one.
     */
    public static ArrayList<Prunable> getHandlers() {
        ArrayList<Prunable> handlers = new ArrayList<Prunable>();
        handlers.add(ActivityRecognitionTable.getInstance());
        handlers.add(BluetoothDetectedDeviceTable.getInstance());
        handlers.add(VisibleAccessPointsTable.getInstance());
        handlers.add(LocationsLoggingTableHandler.getInstance());
        handlers.add(VisibleDevicesTable.getInstance());
        return handlers;
    }

    public static void requestSync(final Context context, final boolean force
            , final boolean shouldCheckSync, final Consts.SyncSource syncSource) {
        // force skips the check entirely. With shouldCheckSync false, the check runs on the
        // calling thread; otherwise it runs in the background task below.
        if (force) {
            performSync(context, force, syncSource);
        } else if (!shouldCheckSync) {
            if (shouldSync(context)) {
                performSync(context, force, syncSource);
            }
        } else {
            // shouldSync runs in doInBackground, off the calling thread, and performSync runs from
            // onPostExecute, which AsyncTask calls on the main thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return shouldSync(context);
                }

                @Override
                protected void onPostExecute(Boolean shouldSync) {
                    if (shouldSync) {
                        performSync(context, force, syncSource);
                    }
                }
            }.execute();
        }
    }

    /**
     * The same force flag and source go to all three service commands, which are started in this
     * order, and then LorvivelStarter runs.
     */
    private static void performSync(Context context, boolean force, Consts.SyncSource syncSource) {
        startSync(context, force, syncSource);
        startBluetoothDevicesSync(context, force, syncSource);
        startPrioritySync(context, force, syncSource);
        LorvivelStarter.startCommand(context);
    }


    /**
     * Each of the six commands is started in this order, with no check, force flag or token test;
     * only requestDataUpload sends a force extra, and it is false.
     */
    public static void syncSecondaryCollections(Context context)
    {
        startCollectionsSync(context);
        startVisibleDevicesSync(context);
        requestDataUpload(context);
        startLogSend(context);
        startDeviceStatesSync(context);
        startLabelsRefresh(context);
    }


    // Only checked before Lollipop and when a token is present
    private static boolean shouldSync(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (AuthManager.getInstance(context).getToken() != null) {
                for (Prunable handler : getHandlers()) {
                    if (handler.isPrunable(context)) {
                        return true;
                    }
                }
            }
        }
        // On Lollipop and later, and without a token, this returns false, so non-forced requests
        // start no sync there.
        return false;
    }

    public static void scheduleSync(Context context, long delay, Consts.SyncSource syncSource) {
        Intent dataIntent = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
        dataIntent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource);
        // A positive delay sets a one-shot alarm at now plus delay; zero or a negative delay sends
        // the broadcast immediately.
        if (delay > 0) {
            long delayedTimeStamp = System.currentTimeMillis() + delay;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, (int) (delayedTimeStamp / 1000), dataIntent
                            , PendingIntent.FLAG_ONE_SHOT);
            // From KitKat on, set may be deferred by the system, so setExact keeps the requested
            // time; earlier versions fire set at the given time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // RTC does not wake a sleeping device, so the alarm is delivered when the device
                // next wakes.
                alarmManager.setExact(AlarmManager.RTC, delayedTimeStamp, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, delayedTimeStamp, pendingIntent);
            }
        } else {
            context.sendBroadcast(dataIntent);
        }
    }

    private static void startBluetoothDevicesSync(Context context, boolean force, Consts.SyncSource syncSource) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", force);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 7);
        context.startService(i);
    }

    private static void startPrioritySync(Context context, boolean force, Consts.SyncSource syncSource) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 24);
        i.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", force);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource);
        context.startService(i);
    }

    /**
     * Public, unlike the other two primary commands, so it can be started on its own with the same
     * force flag and source extras.
     */
    public static void startSync(Context context, boolean force, Consts.SyncSource syncSource) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 8);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource);
        i.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", force);
        context.startService(i);
    }


    private static void startCollectionsSync(Context context) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 55);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.SyncSecondaryCollections);
        context.startService(i);
    }

    private static void startVisibleDevicesSync(Context context) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 60);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.SyncSecondaryCollections);
        context.startService(i);
    }

    /**
     * Public and also part of syncSecondaryCollections; it always sends force as false.
     */
    public static void requestDataUpload(Context context)
    {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 47);
        i.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.SyncSecondaryCollections);
        context.startService(i);
    }

    private static void startLogSend(Context context) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 62);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.SyncSecondaryCollections);
        context.startService(i);
    }

    private static void startDeviceStatesSync(Context context) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 38);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.SyncSecondaryCollections);
        context.startService(i);
    }

    private static void startLabelsRefresh(Context context) {
        Intent i = new Intent(context, LorvivelService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 61);
        i.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.SyncSecondaryCollections);
        context.startService(i);
    }
}
