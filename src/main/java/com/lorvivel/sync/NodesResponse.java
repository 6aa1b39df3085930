/*
 * Turns the server's JSON reply into LorvivelObject nodes: parse fills the list that getNodes
 * returns, and each further parse call appends to that same list.
 */
package com.lorvivel.sync;

import com.lorvivel.android.object.LorvivelObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's node list: {"nodes": [node...]}, each node in the form LorvivelObject.toJson writes.
 */
public class NodesResponse {

    private final ArrayList<LorvivelObject> nodes = new ArrayList<>();

    /**
     * A node that can't be read is skipped.
     */
    public void parse(String json, int status) {
        try {
            // A missing or non-array "nodes" key leaves the list unchanged, while text that is not
            // JSON is caught below.
            JSONArray items = new JSONObject(json).optJSONArray("nodes");
            for (int i = 0; items != null && i < items.length(); i++) {
                // Entries that are not JSON objects, such as null or numbers, are skipped instead
                // of ending the loop.
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                LorvivelObject node = new LorvivelObject();
                // The whole entry text is kept as node data; absent string fields become null and
                // an absent isMe becomes false.
                node.setNodeData(item.toString());
                node.lorvivelId = item.optString("lorvivelId", null);
                node.nodeType = item.optString("nodeType", null);
                node.vendor = item.optString("vendor", null);
                node.relatedNodeId = item.optString("relatedNodeId", null);
                node.isMe = item.optBoolean("isMe");
                nodes.add(node);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<LorvivelObject> getNodes() {
        return nodes;
    }
}
