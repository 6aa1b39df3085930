/*
 * Lists the names of stored devices that pass offers, then for the user's choice posts a new
 * device node under the host app's id, stores the returned nodes and reports whether any came
 * back.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.android.database.DeviceTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Device;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the user which of the devices the SDK knows they have; the picked one becomes one of the
 * user's device nodes, on the server and in the nodes table.
 */
public class DevicePickerRequest extends PickerRequest {

    public DevicePickerRequest(String appUid) {
        super(appUid);
    }

    /**
     * Whether the picker offers this device.
     */
    protected boolean offers(Device device) {
        // The base picker offers every stored device, and subclasses narrow this by capability or
        // name.
        return true;
    }

    @Override
    public ArrayList<String> getChoices(Context context) {
        ArrayList<String> names = new ArrayList<>();
        // Choices are device names because pick looks the device up again by the chosen name.
        for (Device device : DeviceTable.getInstance().getAllDevices(context)) {
            if (offers(device)) {
                names.add(device.getName());
            }
        }
        return names;
    }

    @Override
    public void pick(final Context context, String choice, final PickerCallback done) {
        Device device = DeviceTable.getInstance().getDeviceByName(context, choice);
        // The node is described by the device's name and vendor with the node type fixed to
        // "device".
        JSONObject body = new JSONObject();
        try {
            body.put("name", device.getName());
            body.put("nodeType", "device");
            body.put("vendor", device.getVendor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppRequests.send(context, Request.Method.POST, ApiConfig.baseUrl + "api/nodes/create", body, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) {
                NodesResponse response = new NodesResponse();
                // The reply is re-parsed as text with status 200, since onAnswer is only reached
                // for an answered request.
                response.parse(reply.toString(), 200);
                for (int i = 0; i < response.getNodes().size(); i++) {
                    // insertIfAbsent leaves nodes already in the table as they are.
                    NodeTable.getInstance(context).insertIfAbsent(response.getNodes().get(i), context);
                }
                // True only when the server returned at least one node, so an empty reply counts
                // as not picked.
                done.onResult(!response.getNodes().isEmpty());
            }

            @Override
            public void onFailure(int errorCode) {
                // Any request failure reports false and stores nothing.
                done.onResult(false);
            }
        });
    }
}
