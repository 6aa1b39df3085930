/*
 * Wraps one EventRecord for serialization. The context constructor looks up the record's
 * EventDefinition, and the node too when the node id is not empty, so an instance built that way
 * always has a definition. toJson nests the record's fields, the metadata from metadataToJson, the
 * definition's JSON and the node's JSON when a node was found. parseMetadata does the reverse of
 * metadataToJson: it turns a JSON string into the map shape that metadataToJson reads, with nested
 * objects one level deep.
 */
package com.lorvivel.android.object;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sync.EventRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs an EventRecord with its EventDefinition and, when the record names a node, the matching
 * LorvivelObject from the local tables.
 */
public class WrappedActionEventResponse {

    public EventRecord actionEventResponse;
    public EventDefinition eventDefinition;
    /**
     * Stays null when the record has no node id or NodeTable finds no match, and toJson then
     * leaves out the "node" key.
     */
    public LorvivelObject node;

    /**
     * Leaves all three fields null, but toJson and metadataToJson read actionEventResponse and
     * eventDefinition, so both must be set before either method is called.
     */
    public WrappedActionEventResponse() {
        super();
    }

    /**
     * @throws IllegalArgumentException if {@code actionEventResponse} is null or no {@link EventDefinition} is found for its event code.
     */
    public WrappedActionEventResponse(Context context, EventRecord actionEventResponse) throws IllegalArgumentException {
        super();
        this.actionEventResponse = actionEventResponse;
        if (this.actionEventResponse == null) {
            throw new IllegalArgumentException("an attemp to construct WrappedActionEventResponse with a null ActionEventResponse reference!");
        } else {
            String eventId = this.actionEventResponse.getEventCode();
            // The definition is looked up by event code, and a missing one stops construction
            // below, so a wrapper built here is never left without a definition.
            this.eventDefinition = EventDefinitionTable.getInstance().getByEventId(context, eventId);
            if (this.eventDefinition == null) {
                throw new IllegalArgumentException("did not found EventDefinition for event code: " + eventId);
            }
            String lorvivelNodeId = actionEventResponse.getNodeId();
            // A null or empty node id skips the node lookup completely.
            if (TextUtils.isEmpty(lorvivelNodeId) == false) {
                this.node = NodeTable.getInstance(context).getNodeByLorvivelId(context, lorvivelNodeId);
            }
        }
    }

    /**
     * Copies the record's metadata into a JSONObject, and a Map value becomes a nested JSONObject
     * one level deep whose keys must be Strings. A null metadata map gives an empty object.
     */
    public JSONObject metadataToJson() {
        Map<String, Object> metadata = this.actionEventResponse.getMetadata();
        JSONObject result = new JSONObject();
        if (metadata != null) {
            Iterator<Map.Entry<String, Object>> iter = metadata.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    if (value instanceof Map<?, ?>) {
                        Map<Object, Object> map = (Map<Object, Object>) value;
                        JSONObject jsonObject = new JSONObject();
                        for (Map.Entry<Object, Object> nestedEntry : map.entrySet()) {
                            jsonObject.put((String) nestedEntry.getKey(), nestedEntry.getValue());
                        }
                        result.put(key, jsonObject);
                    } else {
                        result.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // One JSONException throws away everything gathered so far and returns an
                    // empty object, not a partial one.
                    return new JSONObject();
                }
            }
        }
        return result;
    }

    /**
     * Parses metadataString into a HashMap and turns each top-level nested object into an inner
     * HashMap; deeper objects and arrays stay as org.json values. Input that can't be parsed gives
     * an empty map, and a key that fails to read is skipped while the others are kept. Example:
     * {"a":1,"b":{"c":2}} gives a=1 and b={c=2}.
     */
    public static Map<String, Object> parseMetadata(String metadataString) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(metadataString);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = jsonObject.get(key);
                    if (value instanceof JSONObject) {
                        JSONObject nestedJsonObj = (JSONObject) value;
                        Map<String, Object> innerMap = new HashMap<String, Object>();
                        Iterator<String> nestedIter = nestedJsonObj.keys();
                        while (nestedIter.hasNext()) {
                            String k = nestedIter.next();
                            innerMap.put(k, nestedJsonObj.get(k));
                        }
                        map.put(key, innerMap);
                    } else {
                        map.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Errors are logged, not thrown, so the caller always gets an object; if the first block fails
     * partway, its partly filled object is still added below.
     */
    public JSONObject toJson() {
        JSONObject mainObject = new JSONObject();
        JSONObject actionEventResponseObj = new JSONObject();
        try {
            actionEventResponseObj.put("timeStamp", this.actionEventResponse.getTimestamp());
            actionEventResponseObj.put("eventCode", this.actionEventResponse.getEventCode());
            actionEventResponseObj.put("confidence", this.actionEventResponse.getConfidence());
            actionEventResponseObj.put("name", this.actionEventResponse.getName());
            actionEventResponseObj.put("nodeId", this.actionEventResponse.getNodeId());
            actionEventResponseObj.put("metadata", metadataToJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mainObject.put("actionEventResponse", actionEventResponseObj);
            // The broad catch also catches exceptions from the definition's and the node's own
            // toJson, and a failure here drops every key after it.
            mainObject.put("eventDefinition", eventDefinition.toJson());
            if (node != null) {
                mainObject.put("node", node.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mainObject;
    }
}
