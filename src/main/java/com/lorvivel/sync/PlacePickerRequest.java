/*
 * Offers the names of the location nodes in NodeTable as choices. On a pick, it looks up the
 * DeviceLabel for the label in LabelTable and finds the location node whose name equals the
 * choice. If both are found, it POSTs the label's id to that node's labels endpoint under the host
 * app's uid. Then it adds the label to the node, writes the node back and reports true. A missing
 * label, no matching node or a failed request reports false. Both methods read the table, so a
 * choice is matched only if that node is still stored when pick runs.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.android.database.LabelTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.resources.data.PickerCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the user which of their places has the label an event needs; the picked place gets the
 * label, on the server and in the nodes table.
 */
public class PlacePickerRequest extends PickerRequest {

    public final String label;
    public final String eventName;

    public PlacePickerRequest(String appUid, String label, String eventName) {
        super(appUid);
        this.label = label;
        this.eventName = eventName;
    }

    @Override
    public ArrayList<String> getChoices(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (LorvivelObject place : NodeTable.getInstance(context).getNodesByType(context, "location")) {
            names.add(place.name);
        }
        return names;
    }

    @Override
    public void pick(final Context context, String choice, final PickerCallback done) {
        final DeviceLabel deviceLabel = LabelTable.getInstance().getByValue(context, label);
        LorvivelObject picked = null;
        // If several places share the chosen name, the loop keeps the last one it meets.
        for (LorvivelObject place : NodeTable.getInstance(context).getNodesByType(context, "location")) {
            if (place.name != null && place.name.equals(choice)) {
                picked = place;
            }
        }
        if (deviceLabel == null || picked == null) {
            done.onResult(false);
            return;
        }
        // This copies the node to a final local so the anonymous Answer can use it.
        final LorvivelObject place = picked;
        JSONObject body = new JSONObject();
        try {
            body.put("ids", new JSONArray().put(deviceLabel.lorvivelId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppRequests.send(context, Request.Method.POST, ApiConfig.baseUrl + "api/nodes/" + place.lorvivelId + "/labels", body, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) {
                // The stored node gains the label only after the server accepted it, so a failed
                // request leaves the node and the table as they were.
                place.labels.add(deviceLabel);
                NodeTable.getInstance(context).updateNode(context, place);
                done.onResult(true);
            }

            @Override
            public void onFailure(int errorCode) {
                done.onResult(false);
            }
        });
    }
}
