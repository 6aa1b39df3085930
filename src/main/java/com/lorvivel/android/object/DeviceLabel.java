package com.lorvivel.android.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A label a node can carry (e.g. "home" for a place), as defined by the server and kept in the
 * lables_definitions table. value is the label's key; displayName its text for people.
 */
public class DeviceLabel {
    public String value;
    public String displayName;
    public String lorvivelId;
    public String nodeType;
    public String imageUrl;
    public String thumbUrl;
    public int priority;

    /**
     * Falls back to the key when the server gave no display text.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : value;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            json.put("displayName", displayName);
            json.put("lorvivelId", lorvivelId);
            json.put("nodeType", nodeType);
            json.put("imageUrl", imageUrl);
            json.put("thumbUrl", thumbUrl);
            json.put("priority", priority);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static DeviceLabel fromJson(JSONObject json) throws JSONException {
        DeviceLabel label = new DeviceLabel();
        label.value = json.getString("value");
        label.displayName = json.optString("displayName", null);
        label.lorvivelId = json.optString("lorvivelId", null);
        label.nodeType = json.optString("nodeType", null);
        label.imageUrl = json.optString("imageUrl", null);
        label.thumbUrl = json.optString("thumbUrl", null);
        label.priority = json.optInt("priority");
        return label;
    }
}
