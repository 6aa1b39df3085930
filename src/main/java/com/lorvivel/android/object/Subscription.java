package com.lorvivel.android.object;

import com.lorvivel.android.object.subscriptioncondition.SubscriptionCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A subscription of one node (the subscriber) to an event (the resource) of another node (the
 * owner), as the server lists it and the subscriptions table keeps it.
 */
public class Subscription {
    public String ownerId;
    public String ownerType;
    public String subscriberType;
    public String subscriberId;
    public String resourceId;
    public String resourceType;
    public String lorvivelId;
    public String note;
    public String state;
    public String source;
    public String adaptiveMessage;
    public boolean mute;
    public long createdAt;
    public long updatedAt;
    public long lastNotificationSeen;
    public int sumAppearances;
    public SubscriptionCondition condition;
    public HashMap<String, SubscriptionMetadata> metadata = new HashMap<>();

    /**
     * Reads the server's form: the fields under their own names, "condition" as a condition tree
     * and "metadata" as an object of named entries.
     */
    public static Subscription fromJson(JSONObject json) throws JSONException {
        Subscription subscription = new Subscription();
        subscription.lorvivelId = json.getString("lorvivelId");
        subscription.ownerId = json.optString("ownerId", null);
        subscription.ownerType = json.optString("ownerType", null);
        subscription.subscriberType = json.optString("subscriberType", null);
        subscription.subscriberId = json.optString("subscriberId", null);
        subscription.resourceId = json.optString("resourceId", null);
        subscription.resourceType = json.optString("resourceType", null);
        subscription.note = json.optString("note", null);
        subscription.state = json.optString("state", null);
        subscription.source = json.optString("source", null);
        subscription.adaptiveMessage = json.optString("adaptiveMessage", null);
        subscription.mute = json.optBoolean("mute");
        subscription.createdAt = json.optLong("createdAt");
        subscription.updatedAt = json.optLong("updatedAt");
        JSONObject condition = json.optJSONObject("condition");
        if (condition != null) {
            subscription.condition = SubscriptionCondition.fromJson(condition);
        }
        JSONObject metadata = json.optJSONObject("metadata");
        if (metadata != null) {
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                subscription.metadata.put(key, new SubscriptionMetadata(metadata.getJSONObject(key), key, subscription));
            }
        }
        return subscription;
    }

    /**
     * A named piece of a subscription's event metadata bound to a node, e.g. "to": the user's home.
     */
    public static class SubscriptionMetadata {
        public String metadataName;
        public String nodeId;
        public String nodeName;

        public SubscriptionMetadata(JSONObject json, String key, Subscription parent) throws JSONException {
            this.metadataName = key;
            this.nodeId = json.getString("nodeId");
            this.nodeName = json.optString("nodeName", null);
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("nodeId", nodeId);
                json.put("nodeName", nodeName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
