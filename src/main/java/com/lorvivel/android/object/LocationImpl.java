/*
 * Copies a fix out of an android Location, or out of JSON with keys lat, lon, accuracy, provider
 * and timestamp. It can write itself back to either form; toJson and fromJson use the same keys,
 * so a stored fix reads back with the same fields.
 */
package com.lorvivel.android.object;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix that can be kept as JSON (the last fix in preferences, the places of a
 * geolocation event). timestamp is the fix time in milliseconds.
 */
public class LocationImpl {
    public double latitude;
    public double longitude;
    public float accuracy;
    public String provider;
    public long timestamp;

    public static LocationImpl fromLocation(Location location) {
        LocationImpl result = new LocationImpl();
        result.latitude = location.getLatitude();
        result.longitude = location.getLongitude();
        result.accuracy = location.getAccuracy();
        result.provider = location.getProvider();
        result.timestamp = location.getTime();
        return result;
    }

    /**
     * lat and lon are required and throw JSONException when absent. A missing accuracy reads as 0,
     * provider as null and timestamp as 0.
     */
    public static LocationImpl fromJson(JSONObject json) throws JSONException {
        LocationImpl result = new LocationImpl();
        result.latitude = json.getDouble("lat");
        result.longitude = json.getDouble("lon");
        // JSON numbers come back as double, so accuracy is narrowed to float to match Location.
        result.accuracy = (float) json.optDouble("accuracy", 0);
        result.provider = json.optString("provider", null);
        result.timestamp = json.optLong("timestamp");
        return result;
    }

    /**
     * org.json rejects NaN and infinite numbers; if one occurs, the remaining keys are left out
     * and the object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", latitude);
            json.put("lon", longitude);
            json.put("accuracy", accuracy);
            json.put("provider", provider);
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Builds a new Location from the stored fields on each call, so changes to the result do not
     * touch this object.
     */
    public Location getLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(timestamp);
        return location;
    }
}
