/*
 * Parses one event definition from the server's JSON and writes it back in the same shape.
 * fromJson fills the plain fields and keeps only the permissions that have a name. It also builds
 * each EventParam and copies the definition's code and lorvivel id into it. toJson writes the same
 * keys, but each parameter carries only its name and type, so a round trip rebuilds those two ids
 * from the definition. The fields are public and mutable, with no checks between them.
 */
package com.lorvivel.sdk.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The definition of an event the SDK can detect or report, as the server lists it (camelCase keys,
 * "code" being the event code) and the events_definitions and event_params tables keep it.
 */
public class EventDefinition {
    public String mDescription;
    public String mCode;
    public String mName;
    public String mDisplayName;
    public String mThirdBodyNotificationText;
    public String mLorvivelId;
    public String mDefaultNotificationText;
    public String mPushNotificationText;
    public String mEventType;
    public String mParentEventLorvivelId;
    /**
     * Read with optInt, so a missing or non-numeric value becomes 0.
     */
    public int mDuplicationAvoidenceTimespan;
    public int mRelevancyTimespan;
    public ArrayList<Permission> mAssociatedPermissions = new ArrayList<Permission>();
    /**
     * Starts as an empty object, so toJson writes {} for a definition that had none. fromJson
     * replaces it with the parsed object itself, which this definition then shares with that JSON.
     */
    public JSONObject mPredefinedParams = new JSONObject();
    public ArrayList<EventParam> mParams = new ArrayList<EventParam>();

    public String getName() {
        return mName;
    }

    /**
     * Each parameter is tied to this definition's code and lorvivel id, which is how the tables
     * find it again.
     */
    public static EventDefinition fromJson(JSONObject json) throws JSONException {
        EventDefinition definition = new EventDefinition();
        // code, name and lorvivelId are required: getString throws JSONException when any is
        // missing, and the whole parse fails. The other strings fall back to null.
        definition.mCode = json.getString("code");
        definition.mName = json.getString("name");
        definition.mLorvivelId = json.getString("lorvivelId");
        definition.mDescription = json.optString("description", null);
        definition.mDisplayName = json.optString("displayName", null);
        definition.mThirdBodyNotificationText = json.optString("thirdBodyNotificationText", null);
        definition.mDefaultNotificationText = json.optString("defaultNotificationText", null);
        definition.mPushNotificationText = json.optString("pushNotificationText", null);
        definition.mEventType = json.optString("eventType", null);
        definition.mParentEventLorvivelId = json.optString("parentEventLorvivelId", null);
        definition.mDuplicationAvoidenceTimespan = json.optInt("duplicationAvoidenceTimespan");
        definition.mRelevancyTimespan = json.optInt("relevancyTimespan");
        JSONArray permissions = json.optJSONArray("permissions");
        // A missing "permissions" array leaves the list empty. Entries without "name" come back
        // null from Permission.fromJson and are dropped, so three entries with one nameless give
        // two permissions.
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            Permission permission = Permission.fromJson(permissions.getJSONObject(i));
            if (permission != null) {
                definition.mAssociatedPermissions.add(permission);
            }
        }
        JSONObject predefinedParams = json.optJSONObject("predefinedParams");
        if (predefinedParams != null) {
            definition.mPredefinedParams = predefinedParams;
        }
        JSONArray params = json.optJSONArray("params");
        for (int i = 0; params != null && i < params.length(); i++) {
            // An entry that isn't an object or lacks "name" throws and fails the whole definition.
            // A missing type stays null.
            JSONObject paramJson = params.getJSONObject(i);
            EventParam param = new EventParam();
            param.mEventDefinitionCode = definition.mCode;
            param.mEventDefinitionLorvivelId = definition.mLorvivelId;
            param.mName = paramJson.getString("name");
            param.mType = paramJson.optString("type", null);
            definition.mParams.add(param);
        }
        return definition;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", mCode);
        json.put("name", mName);
        json.put("lorvivelId", mLorvivelId);
        // org.json drops a key put with a null value, so a null optional field is left out and
        // fromJson reads it back as null.
        json.put("description", mDescription);
        json.put("displayName", mDisplayName);
        json.put("thirdBodyNotificationText", mThirdBodyNotificationText);
        json.put("defaultNotificationText", mDefaultNotificationText);
        json.put("pushNotificationText", mPushNotificationText);
        json.put("eventType", mEventType);
        json.put("parentEventLorvivelId", mParentEventLorvivelId);
        json.put("duplicationAvoidenceTimespan", mDuplicationAvoidenceTimespan);
        json.put("relevancyTimespan", mRelevancyTimespan);
        JSONArray permissions = new JSONArray();
        if (mAssociatedPermissions != null) {
            for (Permission permission : mAssociatedPermissions) {
                permissions.put(permission.toJson());
            }
        }
        json.put("permissions", permissions);
        json.put("predefinedParams", mPredefinedParams);
        JSONArray params = new JSONArray();
        for (EventParam param : mParams) {
            // Only name and type are written here; fromJson sets each param's definition code and
            // lorvivel id again.
            params.put(new JSONObject().put("name", param.mName).put("type", param.mType));
        }
        json.put("params", params);
        return json;
    }

    /**
     * A named value that an event of this definition carries in its metadata.
     */
    public static class EventParam {
        public String mEventDefinitionCode;
        public String mEventDefinitionLorvivelId;
        public String mName;
        public String mType;
    }
}
