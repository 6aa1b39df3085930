/*
 * Stand-in for one detected activity of the Ratatouille engine's activity channel (the maker's
 * native library, not served). JSON fields: name, confidence, timestamp, subActivities (if any).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ActivityRecognitionData {
    private final String name;
    private final int confidence;
    private final long timestamp;
    private final ArrayList<ActivityRecognitionData> subActivities;

    public ActivityRecognitionData(String name, int confidence, long timestamp, ArrayList<ActivityRecognitionData> subActivities) {
        this.name = name;
        this.confidence = confidence;
        this.timestamp = timestamp;
        this.subActivities = subActivities;
    }

    JSONObject toJson() {
        JSONArray subs = null;
        if (subActivities != null) {
            subs = new JSONArray();
            for (ActivityRecognitionData sub : subActivities) {
                subs.put(sub.toJson());
            }
        }
        return ChannelData.json("name", name, "confidence", confidence, "timestamp", timestamp, "subActivities", subs);
    }
}
