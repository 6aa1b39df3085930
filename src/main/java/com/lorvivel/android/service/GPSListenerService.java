/*
 * Registers a passive location listener in onCreate and, on API 24 and later, a GNSS status
 * callback, then removes both in onDestroy. Each callback turns a report into a small JSON object
 * and inserts it as a misc event. The two callbacks share only the LocationManager field, and
 * onDestroy also uses that field to tell whether registration happened.
 */
package com.lorvivel.android.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.lorvivel.android.database.MiscEventTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs beside MiscEventsService and listens, without turning GPS on itself, to what GPS reports
 * while other apps use it: each GPS fix's altitude (misc event gps_altitude) and the satellites of
 * each GNSS status (gps_satellites). Without the location permission it stops.
 */
public class GPSListenerService extends BaseService {

    private LocationManager locationManager;
    /**
     * Stays null below API 24, where GnssStatus.Callback does not exist, so onDestroy checks it
     * before unregistering.
     */
    private GnssStatus.Callback gnssCallback;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The passive provider also delivers locations from other providers such as network;
            // only GPS locations that carry an altitude are stored, together with their accuracy
            // in metres.
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) && location.hasAltitude()) {
                JSONObject value = new JSONObject();
                try {
                    value.put("altitude", location.getAltitude());
                    value.put("accuracy", location.getAccuracy());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MiscEventTable.getInstance().insertEvent("gps_altitude", value, getApplicationContext());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Permission is checked before requestLocationUpdates, which throws SecurityException
        // without it; locationManager then stays null, so onDestroy skips cleanup.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of zero pass on every location that any other requester
        // causes.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Counts the satellites used in the current position; e.g. 12 visible with 7
                    // used gives {"satellites":12,"usedInFix":7}.
                    int used = 0;
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (status.usedInFix(i)) {
                            used++;
                        }
                    }
                    JSONObject value = new JSONObject();
                    try {
                        value.put("satellites", status.getSatelliteCount());
                        value.put("usedInFix", used);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MiscEventTable.getInstance().insertEvent("gps_satellites", value, getApplicationContext());
                }
            };
            locationManager.registerGnssStatusCallback(gnssCallback);
        }
    }

    @Override
    public void onDestroy() {
        // Null when onCreate stopped for lack of permission, in which case nothing was registered.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            if (gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        }
        super.onDestroy();
    }
}
