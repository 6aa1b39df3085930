/*
 * Keeps a receiver registered for the service's lifetime that reacts to doze and power-save
 * changes. Entering or leaving device idle schedules a doze event and requests a sync tagged with
 * the direction. The other actions log the battery-saver state as device state.
 */
package com.lorvivel.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.sync.NetworkUtils;

public class DeviceIdleService extends BaseService {

    @Override public void onCreate() {
        super.onCreate();

        // Registered dynamically because this receiver exists only while the service runs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // Paired with unregisterReceiver in onDestroy; without that pairing the registration
        // outlives the service.
        registerReceiver(idleStateReceiver, intentFilter);
    }

    /**
     * Initialized at construction, before onCreate registers it.
     */
    BroadcastReceiver idleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

            if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                // isDeviceIdleMode needs API 23, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkUtils.scheduleDozeEvent(getApplicationContext());
                    SyncHelper.requestSync(getApplicationContext(), true, false,
                                            powerManager.isDeviceIdleMode() ? Consts.SyncSource.EnterDeviceIdle : Consts.SyncSource.ExitDeviceIdle);
                }
            } else {
                // Power-save changes and boot completed both land here; isPowerSaveMode needs API
                // 21.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DeviceStateMonitorService.logDeviceState(DeviceIdleService.this, "batterySaver",
                            powerManager.isPowerSaveMode() ? "on" : "off", Consts.Source.onChange);
                }
            }
        }
    };

    @Override public void onDestroy() {
        unregisterReceiver(idleStateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
