package com.lorvivel.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event object of the SDK as its JSON holds it: its type; subclasses add their own parts.
 */
public class LorvivelEventObject {
    public String type;

    public LorvivelEventObject(Context context, JSONObject json, boolean fromHistory) {
        this.type = json.optString("type");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }
}
