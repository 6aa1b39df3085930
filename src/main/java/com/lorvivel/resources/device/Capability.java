/*
 * Holds one capability's fields and converts them to and from JSON objects with the same camelCase
 * keys, so toJson output can be read back by fromJson.
 */
package com.lorvivel.resources.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something a kind of device can do or sense (e.g. "lock"), as the server lists it.
 */
public class Capability {
    private String lorvivelId;
    private String name;
    private String displayName;
    private String description;
    private String imageUrl;

    public Capability(String lorvivelId, String name, String displayName, String description, String imageUrl) {
        this.lorvivelId = lorvivelId;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getLorvivelId() {
        return lorvivelId;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * A null field is left out, since JSONObject.put with a null value removes the key; fromJson
     * then reads the missing key back as null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lorvivelId", lorvivelId);
            json.put("name", name);
            json.put("displayName", displayName);
            json.put("description", description);
            json.put("imageUrl", imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Capability fromJson(JSONObject json) throws JSONException {
        // name is the one required key: getString throws JSONException when it is missing, so a
        // Capability with a null name does not survive a toJson and fromJson round trip.
        return new Capability(json.optString("lorvivelId", null), json.getString("name"),
                json.optString("displayName", null), json.optString("description", null), json.optString("imageUrl", null));
    }
}
