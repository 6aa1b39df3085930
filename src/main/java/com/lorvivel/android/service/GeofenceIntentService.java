/*
 * Turns a geofencing intent into a log line. When the event carries a triggering location, it
 * forwards that location to LocationUpdatesIntentService with a source label naming the
 * transition.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;
import com.lorvivel.android.service.location.LocationUpdatesIntentService;
import com.lorvivel.sync.EventLogger;

/**
 * Receives the geofence transitions around the user's significant places, registered by
 * GeofenceManager. The fix that triggered a transition joins the other fixes.
 */
public class GeofenceIntentService extends IntentService {

    public GeofenceIntentService() {
        super(GeofenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EventLogger logger = EventLogger.getInstance(getApplicationContext());
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent returns null for an intent without geofencing data; both that case and an
        // error code end the handling after logging.
        if (event == null || event.hasError()) {
            logger.log("Error", "GeofenceIntentService: geofencing error " + (event == null ? "no event" : event.getErrorCode()));
            return;
        }
        int transition = event.getGeofenceTransition();
        // The transition is logged as its integer Geofence constant, e.g. 1 for enter, 2 for exit,
        // 4 for dwell.
        logger.log("Location", "GeofenceIntentService: transition " + transition);
        Location location = event.getTriggeringLocation();
        if (location != null) {
            Intent locationIntent = new Intent(this, LocationUpdatesIntentService.class);
            // The location travels as a Parcelable extra, and the source string lets the receiving
            // service tell these locations from ones delivered by its other senders.
            locationIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
            locationIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "GeofenceIntentService : transition " + transition);
            startService(locationIntent);
        }
    }
}
