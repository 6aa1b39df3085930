/*
 * Holds one activity detection as plain fields and converts it to and from JSON. toJson writes the
 * type, name, confidence, timestamp, source, timezone and both arrays, and the JSON constructor
 * reads the same keys back. The type-based constructors derive the name from NAMES by index and
 * stamp the current time and the default zone's id. Sub-activities are kept as JSON and rebuilt on
 * demand. Probable activities are copied from DetectedActivity objects into JSON entries with
 * type, name and confidence.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity of the user (Play services' activity types: still, walking, in vehicle...) with its
 * confidence, as the recognition table and the tracker take it. timestamp is in milliseconds.
 * subActivityList holds the sub-activities (e.g. walking or running for "on foot") as JSON, and
 * probableActivities the other candidates of the same detection.
 */
public class RecognizedActivity {

    private static final String[] NAMES = {"in_vehicle", "on_bicycle", "on_foot", "still", "unknown", "tilting", "", "walking", "running"};

    public int activityType;
    public String name;
    public int confidence;
    public long timestamp;
    public String source;
    public String timezone;
    public JSONArray subActivityList = new JSONArray();
    public JSONArray probableActivities = new JSONArray();

    /**
     * The context is not read; the instance starts stamped with the current time and zone.
     */
    public RecognizedActivity(Context context) {
        timestamp = System.currentTimeMillis();
        timezone = TimeZone.getDefault().getID();
    }

    public RecognizedActivity(Context context, int activityType, int confidence, String source) {
        this(context);
        this.activityType = activityType;
        this.name = nameOf(activityType);
        this.confidence = confidence;
        this.source = source;
    }

    /**
     * Reads the form toJson writes.
     */
    public RecognizedActivity(Context context, JSONObject json) throws JSONException {
        // The delegated constructor derives the name from the type and stamps the current time.
        // The lines after it overwrite name and timezone only when the JSON has them. The
        // timestamp is required, and getLong throws JSONException when it is missing.
        this(context, json.getInt("type"), json.getInt("confidence"), json.optString("source", null));
        name = json.optString("name", name);
        timestamp = json.getLong("timestamp");
        timezone = json.optString("timezone", timezone);
        // A missing or non-array entry keeps the empty array set when the field was initialized.
        if (json.optJSONArray("subActivityList") != null) {
            subActivityList = json.getJSONArray("subActivityList");
        }
        if (json.optJSONArray("probableActivities") != null) {
            probableActivities = json.getJSONArray("probableActivities");
        }
    }

    /**
     * An activity reported by Play services' activity recognition, now.
     */
    public static RecognizedActivity create(Context context, int activityType, int confidence) {
        return new RecognizedActivity(context, activityType, confidence, "google");
    }

    private static String nameOf(int activityType) {
        // For example, type 7 gives "walking". Type 6 hits the empty entry, and type 9 or -1 falls
        // outside the array, so each of these gives "unknown".
        return activityType >= 0 && activityType < NAMES.length && !NAMES[activityType].isEmpty() ? NAMES[activityType] : "unknown";
    }

    public int getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getActivityName() {
        return name;
    }

    public String getLabel() {
        // For example, "still (82%)".
        return name + " (" + confidence + "%)";
    }

    public void setSubActivityList(JSONArray subActivityList) {
        this.subActivityList = subActivityList;
    }

    /**
     * Replaces the whole list. A sub-activity whose toJson throws is logged and left out.
     */
    public void setSubActivities(ArrayList<RecognizedActivity> subActivities) {
        subActivityList = new JSONArray();
        for (RecognizedActivity activity : subActivities) {
            try {
                subActivityList.put(activity.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The sub-activities read back from subActivityList; an entry that doesn't parse is left out.
     */
    public List<RecognizedActivity> getSubActivities() {
        ArrayList<RecognizedActivity> result = new ArrayList<>();
        for (int i = 0; i < subActivityList.length(); i++) {
            try {
                // An entry that lacks type, confidence or timestamp makes the JSON constructor
                // throw.
                result.add(new RecognizedActivity(null, subActivityList.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setProbableActivities(List<DetectedActivity> activities) {
        probableActivities = new JSONArray();
        for (DetectedActivity activity : activities) {
            try {
                // The raw type is stored next to the name nameOf derives, so an unmapped type
                // keeps its number but is named "unknown".
                probableActivities.put(new JSONObject().put("type", activity.getType()).put("name", nameOf(activity.getType()))
                        .put("confidence", activity.getConfidence()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", activityType);
        json.put("name", name);
        json.put("confidence", confidence);
        json.put("timestamp", timestamp);
        json.put("source", source);
        json.put("timezone", timezone);
        json.put("subActivityList", subActivityList);
        json.put("probableActivities", probableActivities);
        return json;
    }
}
