package com.lorvivel.sync;

import android.content.Context;

import com.lorvivel.android.consts.Consts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists of activities to and from JSON (RecognizedActivity.toJson form), and a minute's list reduced
 * to one entry per activity type.
 */
public class ActivityJsonConverter {

    /**
     * Each entry gets "syncSource" when a source is given.
     */
    public static JSONArray toJsonArray(ArrayList<RecognizedActivity> activities, Consts.SyncSource syncSource) {
        JSONArray result = new JSONArray();
        for (RecognizedActivity activity : activities) {
            try {
                JSONObject json = activity.toJson();
                if (syncSource != null) {
                    json.put("syncSource", syncSource);
                }
                result.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static ArrayList<RecognizedActivity> fromJsonArray(Context context, JSONArray json) throws JSONException {
        ArrayList<RecognizedActivity> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            result.add(new RecognizedActivity(context, json.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Keeps, for each activity type, its most confident entry (the earlier one on a tie), in the
     * order the types first appear.
     */
    public static ArrayList<RecognizedActivity> consolidate(ArrayList<RecognizedActivity> activities) {
        ArrayList<RecognizedActivity> result = new ArrayList<>();
        for (RecognizedActivity activity : activities) {
            int found = -1;
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).activityType == activity.activityType) {
                    found = i;
                }
            }
            if (found == -1) {
                result.add(activity);
            } else if (activity.confidence > result.get(found).confidence) {
                result.set(found, activity);
            }
        }
        return result;
    }
}
