/*
 * Receives location fixes delivered as intent extras and records each one in order. The battery
 * level is saved first. The fix time is repaired if it is invalid, and the fix is handed to
 * RatatouilleTracker and inserted into the locations log table. It goes to listeners only if it is
 * accurate enough, and is finally cached as JSON in shared preferences. getStoredLocation reads
 * that cache back, so it returns the latest fix stored by handleLocationUpdate, or null before the
 * first one.
 */
package com.lorvivel.android.service.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.object.LocationImpl;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.LocationNotifier;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.RatatouilleTracker;
import com.lorvivel.sync.TimeUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatesIntentService extends IntentService {
    public LocationUpdatesIntentService() {
        super(LocationUpdatesIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleLocationUpdate(intent, this);
    }

    public void handleLocationUpdate(Intent intent, Context context) {
        EventLogger logger = EventLogger.getInstance(context);
        NetworkUtils.saveBatteryLevel(context);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            Location detectedLocation = (Location) extras.get("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
            if (detectedLocation != null) {
                // logCall is the wall-clock time of handling, logged beside the fix time so the
                // gap between fix and delivery is visible.
                long logCall = Calendar.getInstance().getTimeInMillis();
                long fixTime = detectedLocation.getTime();
                EventLogger.getInstance(context).log("Location", "LocationUpdatesIntentService:handleLocationUpdate(): occurred at " + logCall + " with location.getTime(): " + fixTime + " with location.getTime() in seconds: " + fixTime/1000 );
                // On API 17+, when isTimestampValid rejects the fix time, the time is rebuilt from
                // the fix's elapsed-realtime nanoseconds and written back into the Location. Every
                // later consumer (the tracker, the table and the JSON cache) then sees the
                // corrected value.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (!TimeUtils.isTimestampValid(fixTime))) {
                    fixTime = TimeUtils.elapsedRealtimeToWallClock(detectedLocation.getElapsedRealtimeNanos());
                    detectedLocation.setTime(fixTime);
                }
                RatatouilleTracker.getInstance(getApplicationContext()).updateLocationChannelData(detectedLocation);

                double latitude = detectedLocation.getLatitude();
                double longitude = detectedLocation.getLongitude();

                if (intent != null && intent.getExtras() != null) {
                    String source = intent.getExtras().getString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE");
                    logger.log("Info", "location update: lng = " + longitude + " lat = " + latitude + " accuracy " + detectedLocation.getAccuracy()
                            + " time = " + detectedLocation.getTime() + " source = " + source);
                    // A missing LOCATION_UPDATE_SOURCE extra is stored as LocationSource.none,
                    // never as null.
                    LocationsLoggingTableHandler.LocationSource locationSource = (LocationsLoggingTableHandler.LocationSource) intent.getSerializableExtra("LOCATION_UPDATE_SOURCE");
                    if (locationSource == null) {
                        locationSource = LocationsLoggingTableHandler.LocationSource.none;
                    }
                    LocationsLoggingTableHandler.getInstance().insertLocation(context, detectedLocation, locationSource);

                    // Only fixes with an accuracy radius of 50 metres or less reach the listeners.
                    // For example, a 35 m fix is notified, while an 80 m fix is still logged and
                    // cached but not notified.
                    if(detectedLocation.getAccuracy() <= 50){
                        notifyLocationChanged(context, detectedLocation.getLatitude(), detectedLocation.getLongitude());
                    }

                    LocationImpl locationImpl = LocationImpl.fromLocation(detectedLocation);
                    EventLogger.getInstance(context).log("Location", "LocationUpdatesIntentService:handleLocationUpdate(): occurred at " + logCall + " with Location.getTime(): " + detectedLocation.getTime() + " with LocationImpl.getTimestamp(): " + locationImpl.getTimestamp() + " with LocationImpl.mTimestamp: " + locationImpl.timestamp );
                    // Caching runs after the table insert and regardless of accuracy, so the cache
                    // always holds the latest handled fix.
                    storeLocation(context, locationImpl);
                }
            }
        }
    }

    /**
     * Returns the cached fix parsed from JSON, or null when nothing has been stored yet or when
     * the stored string fails to parse.
     */
    public static LocationImpl getStoredLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE);

        try {
            String locationString = prefs.getString("KEY_LOCATION", null);
            if (locationString != null) {
                return LocationImpl.fromJson(new JSONObject(locationString));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void storeLocation(Context context, LocationImpl locationImpl) {
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_PREFS_NAME", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cache is persisted before onHandleIntent returns.
        prefs.edit().putString("KEY_LOCATION", locationImpl.toJson().toString()).commit();
    }

    public void notifyLocationChanged(Context context, double latitude, double longitude) {
        LocationNotifier.getInstance().notifyListeners(context, latitude, longitude);
    }
}
