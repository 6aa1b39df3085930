/*
 * Represents a node in two layers: bookkeeping fields matching the nodes table columns, and a
 * description that getNodeData turns into a JSON object and setNodeData parses back from text,
 * with labels nested as DeviceLabel JSON. toJson starts from that description and adds the
 * identity fields lorvivelId, nodeType, vendor, relatedNodeId and isMe. The category and label
 * checks ignore letter case.
 */
package com.lorvivel.android.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the user's world (a device, a person or a place). The nodes table keeps the bookkeeping
 * fields in columns and the node's own description in node_data (getNodeData/setNodeData).
 */
public class LorvivelObject {
    // columns of the nodes table
    public int id;
    public int pageId;
    public int type;
    public String lorvivelId;
    public String imagePath;
    public boolean imageSyncToServe;
    public String vendor;
    public boolean sent;
    public int deviceId;
    public boolean pending;
    public String authUrl;
    public String nodeType;
    public String relatedNodeId;
    public boolean isMe;
    public long createdAt;
    public int serverStatus;
    public int serverResponseCode;
    public long serverResponseTimestamp;
    public long serverLastUpdate;

    // the node's description, kept in node_data
    public String nodeId;
    public String name;
    public String nodeCategory;
    public int typeCode;
    public int statusCode;
    public String model;
    public String macAddress;
    public String ipAddress;
    public double longitude;
    public double latitude;
    public List<DeviceLabel> labels = new ArrayList<>();

    /**
     * Writes only the description fields, so it and setNodeData form one round trip; bookkeeping
     * fields are not included.
     */
    public JSONObject getNodeData() {
        JSONObject json = new JSONObject();
        try {
            json.put("nodeId", nodeId);
            json.put("name", name);
            json.put("nodeCategory", nodeCategory);
            json.put("typeCode", typeCode);
            json.put("statusCode", statusCode);
            json.put("model", model);
            json.put("macAddress", macAddress);
            json.put("ipAddress", ipAddress);
            json.put("longitude", longitude);
            json.put("latitude", latitude);
            // Labels go in list order; each entry uses DeviceLabel.toJson, whose key "value" is
            // the one DeviceLabel.fromJson requires.
            JSONArray labelsJson = new JSONArray();
            for (DeviceLabel label : labels) {
                labelsJson.put(label.toJson());
            }
            json.put("labels", labelsJson);
        } catch (JSONException e) {
            // A failed put leaves out the remaining keys; the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Text that is not a JSON object leaves the description as it was.
     */
    public void setNodeData(String nodeData) {
        // Parsing happens first, so text that is not a JSON object throws before any field
        // changes.
        try {
            JSONObject json = new JSONObject(nodeData);
            // Missing keys reset fields: strings to null, numbers to 0, rather than keeping their
            // earlier values.
            nodeId = json.optString("nodeId", null);
            name = json.optString("name", null);
            nodeCategory = json.optString("nodeCategory", null);
            typeCode = json.optInt("typeCode");
            statusCode = json.optInt("statusCode");
            model = json.optString("model", null);
            macAddress = json.optString("macAddress", null);
            ipAddress = json.optString("ipAddress", null);
            longitude = json.optDouble("longitude", 0);
            latitude = json.optDouble("latitude", 0);
            // A new list replaces the old one, so labels do not pile up over repeated calls. If an
            // entry lacks "value", fromJson throws and the labels before it are kept, while the
            // other fields are already overwritten.
            labels = new ArrayList<>();
            JSONArray labelsJson = json.optJSONArray("labels");
            for (int i = 0; labelsJson != null && i < labelsJson.length(); i++) {
                labels.add(DeviceLabel.fromJson(labelsJson.getJSONObject(i)));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The identity fields are added to the description object, so a key that appears in both
     * layers takes the value of the identity field.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = getNodeData();
        json.put("lorvivelId", lorvivelId);
        json.put("nodeType", nodeType);
        json.put("vendor", vendor);
        json.put("relatedNodeId", relatedNodeId);
        json.put("isMe", isMe);
        return json;
    }

    public boolean isDevice() {
        // A null nodeCategory gives false, since the check is made on the literal.
        return "device".equalsIgnoreCase(nodeCategory);
    }

    public boolean isPerson() {
        return "person".equalsIgnoreCase(nodeCategory);
    }

    public boolean isLocation() {
        return "location".equalsIgnoreCase(nodeCategory);
    }

    /**
     * Whether one of the node's labels has this key, in any letter case.
     */
    public boolean matchesLabel(String label) {
        for (DeviceLabel deviceLabel : labels) {
            // Labels with a null key are skipped; a null argument matches nothing.
            if (deviceLabel.value != null && deviceLabel.value.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key of the node's first label, or null.
     */
    public String getLabel() {
        // The first label is the one that came first in node_data, or the one added first to the
        // list.
        return labels.isEmpty() ? null : labels.get(0).value;
    }

    public String getLorvivelId() {
        return lorvivelId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the model field from the description.
     */
    public String getDeviceName() {
        return model;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
