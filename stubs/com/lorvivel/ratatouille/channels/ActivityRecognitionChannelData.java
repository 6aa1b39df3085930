/*
 * Stand-in for the Ratatouille engine's activity channel data (the maker's native library, not
 * served). JSON fields: activities (array of ActivityRecognitionData).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ActivityRecognitionChannelData extends ChannelData {
    private final ArrayList<ActivityRecognitionData> activities;

    public ActivityRecognitionChannelData(ArrayList<ActivityRecognitionData> activities) {
        this.activities = activities;
    }

    @Override
    public JSONObject toJson() {
        JSONArray items = new JSONArray();
        if (activities != null) {
            for (ActivityRecognitionData activity : activities) {
                items.put(activity.toJson());
            }
        }
        return json("activities", items);
    }
}
