/*
 * Wraps fused location updates for a caller named by classId and keeps a static, lock-guarded
 * registry of managers keyed by that id. The usual order is construction, buildClient, connect,
 * then onConnected hands over to handleConnected, and requestUpdates registers this object as the
 * listener. Each fix goes through onLocationChanged, which may repair its time, then onLocation
 * and handleLocation. Every setter edits the LocationRequest and calls updateInstance, which swaps
 * this object into the registry when the current entry is neither requested nor connected.
 * removeStale stops and removes the managers whose id contains ServiceRestarterAlarm's simple
 * name.
 */
package com.lorvivel.gms;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.sync.ErrorDialogFragment;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.ServiceRestarterAlarm;
import com.lorvivel.sync.TimeUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationUpdateManager extends LocationBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Created in the first constructor under lock; for a given id the first instance constructed
     * is stored.
     */
    protected static ConcurrentHashMap<String, LocationUpdateManager> instances;

    /**
     * Static guard for the registry and for reading another manager's state through it.
     */
    protected static final Object   lock = new Object();
    protected GoogleApiClient       apiClient;
    protected LocationRequest       locationRequest;
    protected boolean               requested = false;
    protected long                  startTime;

    public LocationUpdateManager(Context context, ManagerConfig config, String classId) {
        super(context, config, classId);
        synchronized (lock) {
            if (instances == null) {
                instances = new ConcurrentHashMap<>();
            }
            // If the id is already present, the earlier manager stays for now; updateInstance
            // below may replace it.
            if (!instances.containsKey(this.classId))
                instances.put(this.classId, this);
        }
        // Used only in the log line in onLocationChanged.
        startTime = System.currentTimeMillis();
        locationRequest = LocationRequest.create();
        updateInstance();
    }

    public void buildClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient = builder.build();
        updateInstance();
    }

    public void connect() {
        try {
            apiClient.connect();
        } catch (Exception e) {
            EventLogger.getInstance(context).log("Exception", "Can't connect to googleApiClient : " + e.getMessage());
        }
        updateInstance();
    }

    /**
     * When connected, removeUpdates(true) unregisters the listener and deletes the registry entry;
     * when not connected, only the entry is deleted.
     */
    public void disconnect() {

        boolean removed = false;
        if (apiClient.isConnected()) {
            removeUpdates(true);
            removed = true;
        }
        apiClient.disconnect();

        if (!removed) {
            synchronized (lock) {
                instances.remove(classId);
            }
        }

    }

    public void requestUpdates() {
        // When permission is missing, nothing is requested and the registry is left unchanged.
        if (!StateAlertManager.getInstance().handleLocationRequest(context)) {
            EventLogger.getInstance(context).log("Location", "Can't requestLocationUpdates, location permission is not granted by the user");
        } else {
            try {
                // Needs a connected client; the exception thrown otherwise is caught and logged.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } catch (Exception e) {
                e.printStackTrace();
                EventLogger.getInstance(context).log("Exception", "Can't requestLocationUpdates : " + e.getMessage());
            }
            updateInstance();
        }
    }

    /**
     * needRemove is false when removeStale calls this, since its iterator removes the entry
     * itself.
     */
    public void removeUpdates(boolean needRemove) {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            if (needRemove) {
                synchronized (lock) {
                    instances.remove(classId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    public void setNumUpdates(int numUpdates) {
        locationRequest.setNumUpdates(numUpdates);
        updateInstance();
    }

    public void setInterval(long interval) {
        locationRequest.setInterval(interval);
        updateInstance();
    }

    /**
     * The level is mapped through BasePriority to the value LocationRequest expects.
     */
    public void setPriority(BasePriority.PriorityLevel priority) {
        locationRequest.setPriority(BasePriority.getInstance().forLevel(priority).getValue());
        updateInstance();
    }

    public void setFastestInterval(long fastestInterval) {
        locationRequest.setFastestInterval(fastestInterval);
        updateInstance();
    }

    public void setSmallestDisplacement(float smallestDisplacement) {
        locationRequest.setSmallestDisplacement(smallestDisplacement);
        updateInstance();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        handleConnected(connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        EventLogger.getInstance(context).log("Location", "LocationManager : " + classId + " : " + startTime
                    + " onLocationChanged location.getTime():" + location.getTime());
        // getElapsedRealtimeNanos exists from API 17. When the fix time fails
        // TimeUtils.isTimestampValid, it is rebuilt from the elapsed realtime value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !TimeUtils.isTimestampValid(location.getTime())) {
            location.setTime(TimeUtils.elapsedRealtimeToWallClock(location.getElapsedRealtimeNanos()));
        }
        onLocation(location);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {

        EventLogger.getInstance(context).log("Error", context.getClass().getSimpleName() + "Failed connecting to LocationManager");

        // A resolution is started only for a FragmentActivity context; 9000 is the request code
        // passed to it.
        if (result.hasResolution()) {
            try {
                if (context instanceof FragmentActivity) {
                    result.startResolutionForResult((FragmentActivity) context, 9000);
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        } else if (context instanceof FragmentActivity){
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), (FragmentActivity) context, 9000);
            if (dialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(dialog);
                errorFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "LocationSample");
            }
        }
    }

    protected void onLocation(Location location) {
        handleLocation(location);
    }

    /**
     * Holds the lock across the whole loop; releaseInstance takes it again, which works because
     * synchronized is reentrant.
     */
    public static void removeStale(Context context) {
        synchronized(lock) {
            if (instances != null && !instances.isEmpty()) {
                for (Iterator<Map.Entry<String, LocationUpdateManager>> iter = instances.entrySet().iterator(); iter.hasNext();) {
                    LocationUpdateManager manager = iter.next().getValue();
                    if (releaseInstance(context, manager.classId))
                        iter.remove();
                }
            }
        }
    }

    /**
     * For example, the registry maps "A" to m1, which is neither requested nor connected; a new m2
     * with id "A" finds isRegistered false and replaces m1. If m1 were connected, m1 would stay.
     */
    protected void updateInstance() {
        if (!isRegistered()) {
            synchronized (lock) {
                if (instances != null) {
                    for (Map.Entry<String, LocationUpdateManager> entry : instances.entrySet()) {
                        if (classId.equals(entry.getKey())) {
                            entry.setValue(this);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when this manager is requested, or when the registry entry for its id is requested or
     * connected.
     */
    protected boolean isRegistered() {

        synchronized (lock) {
            return requested || (
                    (instances != null && instances.get(classId) != null &&
                            (instances.get(classId).requested || instances.get(classId).isConnected())));
        }
    }

    /**
     * Returns true only for ids containing ServiceRestarterAlarm's simple name, after stopping
     * their updates.
     */
    private static boolean releaseInstance(Context context, String managerId) {
        boolean needRemove = false;
        synchronized(lock) {
            LocationUpdateManager manager = instances.get(managerId);
            if (manager != null && manager.classId.contains(ServiceRestarterAlarm.class.getSimpleName())) {
                manager.removeUpdates(false);
                needRemove = true;
            }
        }
        return needRemove;
    }
}
