/*
 * Background service that schedules a reminder through AlarmManagerBroadcastReceiver each time it
 * receives a start command and cancels that reminder when the service is destroyed. The legacy
 * onStart entry point forwards to onStartCommand, so both start paths reach setAlarm, and each
 * call replaces the stored receiver reference.
 */
package bzq.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import bzq.mobile.recievers.AlarmManagerBroadcastReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmService extends Service {

    private static final String TAG = AlarmService.class.getSimpleName();
    AlarmManagerBroadcastReceiver alarm;


    @Override
    public void onStart(Intent intent, int startId) {

        Log.i(getClass().getSimpleName(), "AlarmService onStart");

        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(getClass().getSimpleName(), "AlarmService onStartCommand");
        Log.i(TAG, "alarm onStartCommand");
        setAlarm();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and so schedules the reminder again.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setAlarm() {
        Log.i(TAG, "alarm setAlarm");

        alarm = new AlarmManagerBroadcastReceiver();
        Calendar calendar = GregorianCalendar.getInstance();
        // Only the day of week changes. The hour and minute stay as they are now, and the day
        // resolves within the current week as the calendar's locale defines it, so the timestamp
        // can fall before the present moment.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        long reminderTimeStamp = calendar.getTimeInMillis();
        alarm.setFutureReminder(this, reminderTimeStamp);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "alarm onDestroy");
        // Cancels through the receiver created by the most recent setAlarm call.
        alarm.CancelAlarm(this);
        super.onDestroy();

    }
}
