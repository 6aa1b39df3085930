/*
 * Builds a JSON body from the label, coordinates, address and transition and POSTs it through
 * AppRequests to the node-create endpoint. A reply is parsed with NodesResponse, and the first
 * node it holds is stored with NodeTable.insertIfAbsent and reported to the callback as a
 * PlaceNode. A reply with no nodes goes to the same failure path as a request error, with code 2.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.PlaceNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a place with a label to the user's places on the server and keeps the node the server
 * made in the nodes table, where the SDK's place checks read it.
 */
public class PlaceAdder {

    public static void addPlace(final Context context, DeviceLabel label, double latitude, double longitude, String address,
                                String transition, final AddPlaceCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", label.displayName);
            body.put("nodeType", "location");
            body.put("label", label.value);
            body.put("latitude", latitude);
            body.put("longitude", longitude);
            body.put("address", address);
            body.put("transition", transition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null is passed where the host-app fetchers pass an app's uid.
        AppRequests.send(context, Request.Method.POST, ApiConfig.baseUrl + "api/nodes/create", body, null, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) {
                NodesResponse response = new NodesResponse();
                // The reply object is turned back into a string and parsed as if it had come with
                // status 200.
                response.parse(reply.toString(), 200);
                if (response.getNodes().isEmpty()) {
                    onFailure(2);
                    return;
                }
                // Only the first node of the reply is stored and reported, and any further ones
                // are ignored.
                LorvivelObject node = response.getNodes().get(0);
                NodeTable.getInstance(context).insertIfAbsent(node, context);
                if (callback != null) {
                    // The arguments go in the order name, longitude, latitude. Without a callback
                    // the node is still stored.
                    callback.onSuccess(new PlaceNode(node.name, node.longitude, node.latitude));
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });
    }
}
