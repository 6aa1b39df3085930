/*
 * Registers circular geofences for places listed in a JSON settings object, with transitions
 * delivered to GeofenceIntentService through a PendingIntent. buildClient creates that
 * PendingIntent and the client, and it has to run first. parsePlaces builds the Geofence list from
 * radius, loiteringDelay, expirationDuration and transitionTypes, so those must be set before it,
 * and it connects only when the list is non-empty. onConnected either clears the old geofences and
 * then adds the new ones, or, when pendingRegistration is false, only clears them. Results are
 * awaited on AsyncTask threads with a five-second limit. Failures and finished registrations end
 * in disconnect.
 */
package com.lorvivel.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.service.GeofenceIntentService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.sync.EventLogger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager extends LocationBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static, so it is shared by all instances; setTransitionType compares its argument against
     * it.
     */
    public static int        expectedState       = 0;

    /**
     * Geofence radius in metres, as setCircularRegion takes it; it is read when parsePlaces runs.
     */
    public float radius;
    public long  expirationDuration;
    public int   loiteringDelay;
    /**
     * Chooses in onConnected between replacing the geofences and only clearing them.
     */
    public boolean pendingRegistration;

    /**
     * Set by setTransitionType; it stays 0 if that method is never called before parsePlaces.
     */
    protected int transitionTypes; // Used to request a geofence
    // The PendingIntent that leads to the GeofenceIntentService. We use a PendingIntent
    // so that the request can be sent to Location Services and held outside this process.
    protected PendingIntent      geofencePendingIntent;

    /**
     * Built by parsePlaces and consumed by onConnected after connect.
     */
    private ArrayList<Geofence> pendingGeofences;
    private GoogleApiClient        apiClient;
    private EventLogger            logger              = EventLogger.getInstance(context);

    public GeofenceManager(Context context, ManagerConfig config, String classId) {
        super(context, config, classId);
    }

    /**
     * Has to run before parsePlaces or connect, because both the client and the PendingIntent are
     * created here.
     */
    public void buildClient() {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        geofencePendingIntent =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient = builder.build();
    }

    public void parsePlaces(JSONObject placesSettings) {
        try {
            // optJSONArray gives null when "places" is missing or is not an array; buildGeofences
            // then returns an empty list and no connection is made.
            JSONArray places = placesSettings.optJSONArray("places");
            //built geofences based on places
            pendingGeofences = buildGeofences(places);
            if (pendingGeofences != null && pendingGeofences.size() != 0) {
                connect();
            }
        } catch (JSONException e) {
            logger.log("Exception", "getPlaceClusterListFromServer: json exception occurred " +
                    "when tried to parse json response");
        }
    }

    public void connect() {
        apiClient.connect();
    }

    public void disconnect() {
        apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Removal is keyed by the PendingIntent, so it clears every geofence registered earlier
        // through that intent.
        if (pendingRegistration) {
            if (pendingGeofences == null) {
                disconnect();
                logger.log("Error", "unexpected situation: mPendingForRegistrationGeofences = null");
            } else {
                try {
                    if (geofencePendingIntent != null) {
                        final PendingResult res =
                                LocationServices.GeofencingApi.
                                        removeGeofences(apiClient, geofencePendingIntent);

                        // await blocks, so the wait runs on a background thread, and handleStatus
                        // runs in onPostExecute on the main thread.
                        new AsyncTask<Void, Void, com.google.android.gms.common.api.Status>() {
                            @Override
                            protected com.google.android.gms.common.api.Status doInBackground(Void... params) {
                                return awaitResult(params);
                            }

                            protected com.google.android.gms.common.api.Status awaitResult(Void... params) {
                                // After five seconds await returns a timeout status, which is not
                                // SUCCESS and so takes the error branch.
                                return (com.google.android.gms.common.api.Status) res.await(5, TimeUnit.SECONDS);
                            }

                            @Override
                            protected void onPostExecute(com.google.android.gms.common.api.Status status) {
                                handleStatus(status);
                            }

                            protected void handleStatus(com.google.android.gms.common.api.Status status) {
                                super.onPostExecute(status);
                                // Registration starts only after the old geofences are gone,
                                // so stale and new regions never coexist.
                                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                                    registerGeofences(pendingGeofences);
                                } else {
                                    logger.log("Error", "unexpected error while tried to  removeGeofences: " +
                                            "statusCode = " + status.getStatusCode());
                                    disconnect();
                                }
                            }
                        }.execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log("Exception", e.getMessage());
                    disconnect();
                }
            }
        } else {
            // Without a pending registration, the geofences are removed without waiting for the
            // result and the client is dropped at once.
            if (geofencePendingIntent != null) {
                LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            }
            disconnect();
        }
    }

    /**
     * Adds geofences if the client is connected and the user has granted the location
     * permission.
     */
    private void registerGeofences(ArrayList<Geofence> geofences) {

        // Disconnection happens in the async callback below, or at once without the location
        // permission. When the other checks fail, the client is left as it is.
        if (apiClient.isConnected() && geofences != null && geofences.size() != 0) {
            // A false return here is logged as the user not having granted the location
            // permission.
            if (!StateAlertManager.getInstance().handleLocationRequest(context)) {
                EventLogger.getInstance(context).log("Location", "Can't registerGeofences, location permission is not granted by the user");
                disconnect();
            } else {
                // All geofences go to addGeofences in one request, under the PendingIntent that
                // removal uses.
                GeofencingRequest geofencingRequest =
                        new GeofencingRequest.Builder().addGeofences(geofences).build();

                final PendingResult res = LocationServices.GeofencingApi.
                        addGeofences(apiClient, geofencingRequest, geofencePendingIntent);
                new AsyncTask<Void, Void, com.google.android.gms.common.api.Status>() {
                    @Override
                    protected com.google.android.gms.common.api.Status doInBackground(Void... params) {
                        return awaitResult(params);
                    }

                    protected com.google.android.gms.common.api.Status awaitResult(Void... params) {
                        return (com.google.android.gms.common.api.Status) res.await(5, TimeUnit.SECONDS);
                    }

                    @Override
                    protected void onPostExecute(com.google.android.gms.common.api.Status status) {
                        handleStatus(status);
                    }

                    protected void handleStatus(com.google.android.gms.common.api.Status status) {
                        super.onPostExecute(status);
                        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                            logger.log("Info", "significant locations geofences registration completed with success!");
                        } else {
                            logger.log("Error", "significant locations geofences registration failed due to unexpected error! statusCode = " +
                                    status.getStatusCode());
                        }
                        // Runs on success and on failure, so each add attempt releases the client.
                        disconnect();
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * With the static expectedState at 0, setTransitionType(0) gives DWELL|EXIT and
     * setTransitionType(1) gives DWELL|ENTER|EXIT; call it before parsePlaces.
     */
    public void setTransitionType(int expectedState) {
        if (expectedState == this.expectedState) {
            transitionTypes = Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT;
        } else {
            transitionTypes = Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER
                    | Geofence.GEOFENCE_TRANSITION_EXIT;
        }
    }

    private ArrayList<Geofence> buildGeofences(JSONArray places) throws JSONException {

        ArrayList<Geofence> geofences = new ArrayList<>();

        if (places != null) {
            for (int i = 0; i < places.length(); i++) {
                JSONObject placeObj = places.getJSONObject(i);
                // getDouble throws JSONException on a missing or non-numeric coordinate;
                // parsePlaces catches it, so one bad place stops all of them and pendingGeofences
                // keeps its earlier value.
                double lon = placeObj.getDouble("lon");
                double lat = placeObj.getDouble("lat");
                Geofence geofence = new Geofence.Builder()
                        .setRequestId(String.valueOf(lon) + String.valueOf(lat))
                        .setTransitionTypes(transitionTypes)
                        .setLoiteringDelay(loiteringDelay)
                        .setCircularRegion(lat, lon, radius)
                        .setExpirationDuration(expirationDuration)
                        .build();
                geofences.add(geofence);
            }
        }
        return geofences;
    }
}
