/*
 * Stand-in for the Ratatouille engine's Wi-Fi scan channel data (the maker's native library, not
 * served). JSON fields: accessPoints (array of RouterChannelData), timestamp (seconds).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class VisibleAccessPointsChannelData extends ChannelData {
    private final ArrayList<RouterChannelData> accessPoints;
    private final long timestamp;

    public VisibleAccessPointsChannelData(ArrayList<RouterChannelData> accessPoints, long timestampSeconds) {
        this.accessPoints = accessPoints;
        this.timestamp = timestampSeconds;
    }

    @Override
    public JSONObject toJson() {
        JSONArray items = new JSONArray();
        if (accessPoints != null) {
            for (RouterChannelData accessPoint : accessPoints) {
                items.put(accessPoint.toJson());
            }
        }
        return json("accessPoints", items, "timestamp", timestamp);
    }
}
