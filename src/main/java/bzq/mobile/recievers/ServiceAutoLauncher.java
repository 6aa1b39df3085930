/*
 * Re-arms or cancels the background alarm whenever it receives a broadcast. After
 * HippoTools.initAlarm, the stored stop-background-check flag picks the branch.
 * AlarmManagerBroadcastReceiver clears that flag when the server reply is malformed.
 */
package bzq.mobile.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bzq.mobile.common.HippoTools;
import bzq.mobile.common.LocalPreferences;

public class ServiceAutoLauncher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(this.getClass().getSimpleName(), "onReceive");

        Log.i(this.getClass().getSimpleName(), "alarm ServiceAutoLauncher onReceive");

        // initAlarm runs before either branch, so cancelAlarm and setAlarm both act on an
        // initialised alarm.
        HippoTools.initAlarm(context);

        // True means background checks are stopped and the alarm is removed; otherwise the alarm
        // is set again.
        boolean stopBackgroundCheck = LocalPreferences.getBoolPreference(context, "stop-background-check");
        if (stopBackgroundCheck) {
            HippoTools.cancelAlarm(context);
        } else {
            HippoTools.setAlarm(context);
        }
    }
}
