/*
 * Turns geofence tracking on or off for the device. On creation it configures a GeofenceManager
 * with this command as its ManagerConfig; on execute it either disconnects that manager or fetches
 * the user's significant places from the server and hands the response to the manager for parsing.
 * The register flag comes from the Intent or the JSON form and is the only field writeParams adds.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.GeofenceManager;
import com.lorvivel.gms.ManagerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRegistrationCommand extends Command implements ManagerConfig {


    protected GeofenceManager locationTracker;
    /**
     * Defaults to true when the Intent lacks the extra, but to false when restored from JSON
     * without the register key.
     */
    private boolean register;

    public LocationRegistrationCommand(Service service, Intent intent) {
        super(service, intent);
        register = intent.getBooleanExtra("com.lorvivel.android.EXTRA_REGISTER", true);

        // Replaces the logger set by the base constructor with one obtained from the service
        // itself rather than its application context.
        logger = EventLogger.getInstance(this.service);

        // Must run after register is assigned, because buildLocationTracker copies register into
        // pendingRegistration.
        buildLocationTracker(service);

    }

    public LocationRegistrationCommand(Service service, JSONObject json) {
        super(service, json);
        register = json.optBoolean("register");

        buildLocationTracker(service);
    }

    private void buildLocationTracker(Service service) {
        //init google location client
        locationTracker = new GeofenceManager(service, this, getClass().getSimpleName());
        locationTracker.setTransitionType(0);
        locationTracker.loiteringDelay = 240000;
        locationTracker.radius = 50.0F;
        // 30 days
        locationTracker.expirationDuration = 2592000000L;
        locationTracker.pendingRegistration = register;
        locationTracker.buildClient();
    }

    @Override
    public void execute() {
        if (!register) {
            locationTracker.disconnect();
        } else {
            fetchSignificantPlaces();
        }
    }

    private void fetchSignificantPlaces() {
        // The query asks the server for at most ten places.
        final String url = ApiConfig.baseUrl + "api/places/significant?limit=10";
        LorvivelRequest request = new LorvivelRequest(userSettings, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, true);
                locationTracker.parsePlaces(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, false);
            }
        });
        // Volley's response cache is turned off so each run fetches the current places.
        request.setShouldCache(false);
        requestQueue.getQueue().add(request);
    }

    public static void startRegistration(Context context, boolean register) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 22);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTER", register);
        context.startService(intent);
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public boolean isUrgent() {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {
        json.put("register", register);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }
    @Override
    public void onLocationChanged(Location location) {

    }

}
