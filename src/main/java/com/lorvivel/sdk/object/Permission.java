package com.lorvivel.sdk.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A permission that an app or an event definition asks the user for, by name.
 */
public class Permission {
    public String name;
    public String description;

    /**
     * Returns null for an entry without a name.
     */
    public static Permission fromJson(JSONObject json) throws JSONException {
        if (!json.has("name")) {
            return null;
        }
        Permission permission = new Permission();
        permission.name = json.getString("name");
        permission.description = json.optString("description", null);
        return permission;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
