/*
 * Gathers detected activities into one list per minute and hands that list on once the minute
 * ends. Each recognition intent loads the pending list from AuthManager preferences, checks the
 * extracted activity, records the last non-still time and notifies WakeUpActivityHandler. It then
 * starts ActivityRecognitionTimerService with the activity as JSON, appends the activity and saves
 * the list. When the timer sends ACTIVITY_TIMER_DONE, selectLatestActivity reloads the list,
 * consolidates it, stores it in ActivityRecognitionTable, sends it to RatatouilleTracker and saves
 * an empty list. The list is kept in preferences because an IntentService stops itself when its
 * queue empties, so a later intent may reach a new instance.
 */
package com.lorvivel.android.service.activity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.android.database.ActivityRecognitionTable;
import com.lorvivel.android.object.wakeup.WakeUpActivityHandler;
import com.lorvivel.gms.ActivityRecognizer;
import com.lorvivel.sync.ActivityJsonConverter;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.RecognizedActivity;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.RatatouilleTracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ActivityRecognitionIntentService extends IntentService {
    /**
     * Preference key under which currentMinuteTimestamp is read and written on the detection path.
     */
    private final String minuteTimestampKey = "KEY_CURRENT_MINUTE_TIMESTAMP";
    /**
     * Despite its name, this preference key holds the JSON array of pending activities, written by
     * saveActivities and read by loadActivities.
     */
    private final String legacyMinuteTimestampKey = "KET_CURRENT_MINUTE_TIMESTAMP";

    private EventLogger logger;

    private long currentMinuteTimestamp = System.currentTimeMillis();
    /**
     * In-memory copy of the persisted list. Each handling path replaces it with loadActivities
     * before use, so entries saved by an earlier instance are kept.
     */
    private ArrayList<RecognizedActivity> pendingActivities = new ArrayList<RecognizedActivity>();

    public ActivityRecognitionIntentService() {
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = EventLogger.getInstance(getApplicationContext());
    }

    /**
     * commit writes to the default shared preferences synchronously before returning.
     */
    public static void setLastNotStillTime(final Context context, final long lastNotStillTime) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", lastNotStillTime)
                .commit();
    }

    /**
     * If no value was ever stored, the current time is returned, so a caller sees a non-still
     * activity "just now" until one is really recorded.
     */
    public static long getLastNotStillTime(final Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", System.currentTimeMillis());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            logger.log("Error", "Received nullable intent (Activity Recognition)");
        } else if (intent.getBooleanExtra("ACTIVITY_TIMER_DONE", false)) {
            logger.log("ActRec", "ActivityRecognitionIntentService Finished running timer");
            selectLatestActivity();
        } else {
            pendingActivities = loadActivities();
            // If no timestamp is stored yet, the current time is used.
            currentMinuteTimestamp = AuthManager.getInstance(this).getPreferences().getLong(minuteTimestampKey, System.currentTimeMillis());

            ActivityRecognizer recognizer = new ActivityRecognizer(this, null);
            final RecognizedActivity detectedActivity = recognizer.extractActivity(intent);

            if (detectedActivity == null) {
                logger.log("Error", "ActivityRecognitionIntentService Can't extract activity from intent");
            } else if (TextUtils.isEmpty(detectedActivity.name) || detectedActivity.timestamp == 0) {
                logger.log("Error", "ActivityRecognitionIntentService detected activity isn't valid");
            } else {

                if (!recognizer.isStill(detectedActivity.activityType)) {
                    setLastNotStillTime(this, System.currentTimeMillis());
                }

                WakeUpActivityHandler.getInstance().onActivityDetected(getApplicationContext(), detectedActivity);

                final String log = "ActivityRecognition minute event: " + detectedActivity.name;
                logger.log("Info", log);

                // Start the timer service, which waits until the next minute
                Intent timerIntent = new Intent(getApplicationContext(), ActivityRecognitionTimerService.class);
                // If toJson throws, no timer starts for this activity, but it is still appended
                // and saved below, so a later detection's timer flushes it.
                try {
                    timerIntent.putExtra("ACTIVITY_DATA", detectedActivity.toJson().toString());
                    getApplicationContext().startService(timerIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                pendingActivities.add(detectedActivity);

                // The list is saved before returning because the instance, with its in-memory
                // list, may be destroyed before the next intent.
                saveActivities(pendingActivities);
                AuthManager.getInstance(this).edit().putLong(minuteTimestampKey, currentMinuteTimestamp).commit();
            }
        }
    }

    private void updateTimestamp(final RecognizedActivity detectedActivity) {
        // The flush runs before the timestamp changes, so the flushed list belongs to the minute
        // that just ended.
        flushPendingActivities();
        currentMinuteTimestamp = detectedActivity.timestamp;
    }

    private void flushPendingActivities() {
        // An empty list skips storage and the tracker update, but the clear and save below still
        // run, so the stored value becomes an empty JSON array.
        if (pendingActivities.size() != 0) {
            final ArrayList<RecognizedActivity> pending = ActivityJsonConverter.consolidate(pendingActivities);

            storeActivities(pending);

            RatatouilleTracker.getInstance(getApplicationContext()).updateActivityChannelData(pending);
        }

        pendingActivities.clear();
        saveActivities(pendingActivities);

    }

    private void storeActivities(ArrayList<RecognizedActivity> list) {
        for (final RecognizedActivity entry : list) {
            ActivityRecognitionTable.getInstance().insertActivity(this, entry);
        }
    }

    private void saveActivities(final ArrayList<RecognizedActivity> activities) {
        try {
            // Any exception while converting or saving is only printed, and the previously stored
            // list stays in place.
            AuthManager.getInstance(this).edit().putString(legacyMinuteTimestampKey, ActivityJsonConverter.toJsonArray(activities, null).toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing value gives an empty list. Malformed JSON also gives an empty list, and the stored
     * entries are dropped from the next save.
     */
    private ArrayList<RecognizedActivity> loadActivities() {
        ArrayList<RecognizedActivity> result = null;

        final String rawData = AuthManager.getInstance(this).getPreferences().getString(legacyMinuteTimestampKey, null);
        if (rawData == null) {
            result = new ArrayList<RecognizedActivity>();
        } else {
            try {
                result = ActivityJsonConverter.fromJsonArray(this, new JSONArray(rawData));
            } catch (JSONException e) {
                e.printStackTrace();
                result = new ArrayList<RecognizedActivity>();
            }
        }

        return result;
    }

    /**
     * Picks the entry with the largest timestamp; on a tie the earlier entry in the list wins. For
     * timestamps [100, 300, 200], latest ends at 300, and updateTimestamp then flushes all three
     * and sets currentMinuteTimestamp to 300.
     */
    public void selectLatestActivity() {
        pendingActivities = loadActivities();

        if (pendingActivities != null && !pendingActivities.isEmpty()) {

            RecognizedActivity latest = pendingActivities.get(0);
            logger.log("ActRec", "Current list (total " + pendingActivities.size() + " activities): ");
            for (int i = 0; i < pendingActivities.size(); ++i) {
                RecognizedActivity activity = pendingActivities.get(i);
                logger.log("ActRec", activity.getLabel() + " : " + activity.timestamp);
                if (activity.timestamp > latest.timestamp) {
                    latest = activity;
                }
            }

            updateTimestamp(latest);
        }
    }
}
