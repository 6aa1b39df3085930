package com.lorvivel.sync;

import com.lorvivel.android.object.DeviceLabel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's label definitions: {"labels": [label...]}, each in the form DeviceLabel.fromJson
 * reads.
 */
public class LabelsResponse {

    public ArrayList<DeviceLabel> labels = new ArrayList<>();

    /**
     * A label that can't be read is skipped.
     */
    public void parse(String json, int status) {
        try {
            JSONArray items = new JSONObject(json).optJSONArray("labels");
            for (int i = 0; items != null && i < items.length(); i++) {
                try {
                    labels.add(DeviceLabel.fromJson(items.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
