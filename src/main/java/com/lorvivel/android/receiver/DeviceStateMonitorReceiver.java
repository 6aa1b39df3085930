/*
 * Forwards device-state broadcasts from a logged-in user to DeviceStateMonitorService as a
 * LOG_DEVICE_STATE command.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.sync.AuthUtils;

public class DeviceStateMonitorReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if(!AuthUtils.isLoggedIn(context)){
            return;
        }
        Intent serviceIntent = new Intent(context, DeviceStateMonitorService.class);
        serviceIntent.setAction("com.lorvivel.LOG_DEVICE_STATE");
        serviceIntent.putExtras(intent);
        // setAction above replaces the action, so the original broadcast action is kept in its own
        // extra for the service.
        serviceIntent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", intent.getAction());
        context.startService(serviceIntent);
    }
}
