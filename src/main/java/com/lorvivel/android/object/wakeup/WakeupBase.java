/*
 * Shared wake-up logic. isWakeupNeeded allows a wake-up only between 04:00 and 11:59 local time,
 * and only if none is recorded for today. handleWakeup records a wake-up by storing the activity,
 * sending a "userWokeUp" event, requesting a sync and passing the activity to the tracker. Each
 * step of the decision is logged through setState under the "wakeup" key so the path taken can be
 * traced.
 */
package com.lorvivel.android.object.wakeup;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.ActivityRecognitionTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.RecognizedActivity;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.EventRecord;
import com.lorvivel.sync.RatatouilleTracker;
import com.lorvivel.sync.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class WakeupBase {

    public static enum StateValues {
        wakeup,
        notReceivedWakeupToday,
        receivedWakeupAlready,
        generateWakeup,
        screenWasTurnedOn,
        inSuspiciousSleepTime_NoARForLast1Hour,
        inSuspiciousSleepTime_Between4am12pm,
        startHighAlertMode,
        finishHighAlertMode,
        initWakeUpTimeToLoginTime,
    }

    /**
     * The steps run in a fixed order: log, store the activity, send the wake-up event, request a
     * sync, then give the same activity to the tracker as a one-item list.
     */
    protected void handleWakeup(Context context, RecognizedActivity activity) {
        setState(context, StateValues.generateWakeup);

        ActivityRecognitionTable.getInstance().insertActivity(context, activity);

        sendWakeupEvent(context);

        SyncHelper.requestSync(context, true, false, Consts.SyncSource.WakeUp);

        ArrayList<RecognizedActivity> activities = new ArrayList<RecognizedActivity>();
        activities.add(activity);
        RatatouilleTracker.getInstance(context).updateActivityChannelData(activities);

    }

    protected void sendWakeupEvent(Context context) {
        EventRecord wakeupEvent = new EventRecord();
        wakeupEvent.setName("userWokeUp");
        // The timestamp is in whole seconds, while the other times in this class are in
        // milliseconds.
        wakeupEvent.setTimestamp(System.currentTimeMillis() / 1000);
        wakeupEvent.setEventCode("E0033");

        RatatouilleTracker.getInstance(context).onEventReceived(wakeupEvent, true, false);
    }

    protected RecognizedActivity createAccelerometerActivity(Context context) {
        return new RecognizedActivity(context, DetectedActivity.TILTING, 100, "accelerometer");
    }

    /**
     * Returns the stored wake-up time in ms, or -1. When none is stored, it is set from the login
     * time, but only if the login happened today; an older login leaves the stored value at -1,
     * and so the result is -1.
     */
    protected long getWakeupTime(Context ctx) {
        // get user login time and set it as the initial wake up time
        if (AuthManager.getInstance(ctx).getWakeUpTime() == -1) {
            long userLoginTime = AuthManager.getInstance(ctx).getLoginTime();
            if (userLoginTime == -1)
                return -1;

            if (TimeUtils.isToday(userLoginTime)) {
                setState(ctx, StateValues.initWakeUpTimeToLoginTime);
                AuthManager.getInstance(ctx).setWakeUpTime(userLoginTime);
            }
        }

        return AuthManager.getInstance(ctx).getWakeUpTime();
    }

    protected boolean isWakeupNeeded(Context ctx) {
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(System.currentTimeMillis());
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);

        // Only hours 4 to 11 pass, so 03:59 and 12:00 both return false before any state is
        // logged.
        if (hour < 4 || hour >= 12) {
            return false;
        }

        setState(ctx, StateValues.inSuspiciousSleepTime_Between4am12pm);

        // if we have a wakeup event for today than return False as we should not receive wakeup for today
        boolean needWakeUp = true;

        long lastWakeup = getWakeupTime(ctx);

        // A positive time from today means a wake-up is already recorded. Example: a login at
        // 07:30 today, copied in by getWakeupTime, counts as today's wake-up.
        if ((lastWakeup > 0) && (TimeUtils.isToday(lastWakeup))) {
            needWakeUp = false;
        }

        setState(ctx, needWakeUp ? WakeupBase.StateValues.notReceivedWakeupToday : WakeupBase.StateValues.receivedWakeupAlready);

        return needWakeUp;
    }

    protected void setState(Context context, StateValues state) {
        EventLogger.getInstance(context).log(WakeupBase.StateValues.wakeup.name(), state.name());
    }
}
