package com.lorvivel.sync;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.database.SubscriptionsTable;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class NotificationEventObject extends LorvivelEventObject {
    public boolean isIncoming = false;
    public String notificationId;
    public LorvivelObject node;
    public String nodeId;
    public String nodeName;
    public String nodeImage;
    public String ownerId;
    public LorvivelObject ownerNode;
    public String ownerName;
    public String ownerImage;
    public String subscriberId;
    public LorvivelObject subscriberNode;
    public String subscriberImage;
    public String subscriberName;
    public Subscription subscription;
    public String subscriptionId;
    public String eventDefinitionId;
    public EventDefinition eventDefinition;

    /**
     * The third argument is passed to the superclass unchanged.
     */
    public NotificationEventObject(Context context, JSONObject json, boolean toLog) {
        super(context, json, toLog);
        // optString gives "" for missing keys, so these id and name fields are not null after
        // parsing.
        this.notificationId = json.optString("notificationId");
        this.ownerId = json.optString("ownerId");
        this.subscriberId = json.optString("subscriberId");
        this.eventDefinitionId = json.optString("eventDefinitionId");
        this.subscriptionId = json.optString("subscriptionId");
        this.ownerName = json.optString("ownerName");
        this.ownerImage = json.optString("ownerImage");
        this.subscriberName = json.optString("subscriberName");
        this.subscriberImage = json.optString("subscriberImage");
        this.nodeName = json.optString("nodeName");
        this.nodeImage = json.optString("nodeImage");
        this.nodeId = json.optString("nodeId");
        // Must come after the ids are read, because the lookups use them.
        this.loadRelatedObjects(context);
    }

    public void loadRelatedObjects(Context context) {
        LorvivelObject activeNode = NodeTable.getInstance(context).getActiveNode(context);
        String activeId = activeNode != null ? activeNode.lorvivelId : null;
        // isIncoming stays false unless the active node has an id and ownerId is non-empty. Such
        // notifications are handled as outgoing. The type match ignores case.
        if (!TextUtils.isEmpty(activeId) && !TextUtils.isEmpty(this.ownerId)) {
            this.isIncoming = this.type.equalsIgnoreCase("incoming_notification");
        }

        // for incoming notifications the active node is the subscriber, otherwise the owner
        if (this.isIncoming) {
            // The owner is found by related id, but the node below by lorvivel id.
            this.ownerNode = NodeTable.getInstance(context).getNodeByRelatedId(context, this.ownerId);
            this.subscriberNode = activeNode;
        } else {
            this.ownerNode = activeNode;
            this.subscriberNode = NodeTable.getInstance(context).getNodeByRelatedId(context, this.subscriberId);
        }

        // Resolved from local tables on every construction, including from stored JSON.
        this.eventDefinition = EventDefinitionTable.getInstance().getByLorvivelId(context, this.eventDefinitionId);
        this.node = NodeTable.getInstance(context).getNodeByLorvivelId(context, this.nodeId);
        this.subscription = SubscriptionsTable.getInstance().getSubscription(context, this.subscriptionId);
    }

    @Override
    public JSONObject toJson() {
        // Writes the same keys the constructor reads. Resolved objects and isIncoming are not
        // stored. They are rebuilt by loadRelatedObjects when parsed back.
        JSONObject json = super.toJson();

        try {
            json.put("notificationId", this.notificationId);
            json.put("ownerId", this.ownerId);
            json.put("subscriberId", this.subscriberId);
            json.put("eventDefinitionId", this.eventDefinitionId);
            json.put("subscriptionId", this.subscriptionId);
            json.put("ownerName", this.ownerName);
            json.put("ownerImage", this.ownerImage);
            json.put("subscriberName", this.subscriberName);
            json.put("subscriberImage", this.subscriberImage);
            json.put("nodeName", this.nodeName);
            json.put("nodeImage", this.nodeImage);
            json.put("nodeId", this.nodeId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }
}
