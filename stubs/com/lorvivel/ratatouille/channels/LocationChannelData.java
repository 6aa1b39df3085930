/*
 * Stand-in for the Ratatouille engine's location channel data (the maker's native library, not
 * served). JSON fields: latitude, longitude, accuracy (metres), timestamp (seconds).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

public class LocationChannelData extends ChannelData {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long timestamp;

    public LocationChannelData(double latitude, double longitude, float accuracy, long timestampSeconds) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = timestampSeconds;
    }

    @Override
    public JSONObject toJson() {
        return json("latitude", latitude, "longitude", longitude, "accuracy", (double) accuracy, "timestamp", timestamp);
    }
}
