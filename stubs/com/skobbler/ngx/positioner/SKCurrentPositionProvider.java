/*
 * Stand-in for the Skobbler maps SDK's position provider, which no registry serves: it asks
 * Android's LocationManager for updates from the GPS and/or network providers and hands each fix to
 * its listener, on the main thread.
 */
package com.skobbler.ngx.positioner;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;

public class SKCurrentPositionProvider implements LocationListener {
    private final LocationManager locationManager;
    private SKCurrentPositionListener listener;

    public SKCurrentPositionProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCurrentPositionListener(SKCurrentPositionListener listener) {
        this.listener = listener;
    }

    public void requestLocationUpdates(boolean useGps, boolean useNetwork, boolean useAssisted) {
        try {
            if (useGps) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
            }
            if (useNetwork) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            android.util.Log.e("SKCurrentPositionProvider", "no location permission: " + e.getMessage());
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onCurrentPositionUpdate(new SKPosition(new SKCoordinate(location.getLatitude(), location.getLongitude())));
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
}
