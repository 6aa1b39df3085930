package com.lorvivel.sdk.object;

import org.json.JSONObject;

/**
 * An app's subscription to one of the SDK's events, as the server lists it with the app:
 * {"eventName", "identifier", "usageDescription", "lorvivelId"}.
 */
public class AppSubscription {
    public String appId;
    public String eventName;
    public String identifier;
    public String usageDescription;
    public String lorvivelId;

    public AppSubscription(String appId, JSONObject json) {
        this.appId = appId;
        this.eventName = json.optString("eventName", null);
        this.identifier = json.optString("identifier", null);
        this.usageDescription = json.optString("usageDescription", null);
        this.lorvivelId = json.optString("lorvivelId", null);
    }
}
