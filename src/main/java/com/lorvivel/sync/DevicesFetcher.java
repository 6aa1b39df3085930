/*
 * Sends a GET for the device list under the host app's id, turns each entry of the reply's
 * "devices" array into a Device in order, and passes the whole list to the callback, or the
 * failure code on error.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.resources.device.Device;
import com.lorvivel.resources.device.DevicesRequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the kinds of devices the server knows, for a host app.
 */
public class DevicesFetcher {

    public void fetchDevices(Context context, String appUid, final DevicesRequestCallback callback) {
        AppRequests.send(context, Request.Method.GET, ApiConfig.baseUrl + "api/devices.json", null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                ArrayList<Device> devices = new ArrayList<>();
                // A reply without "devices" throws here, before the callback is reached.
                JSONArray items = reply.getJSONArray("devices");
                for (int i = 0; i < items.length(); i++) {
                    devices.add(Device.fromJson(items.getJSONObject(i)));
                }
                // The callback runs only after every entry parsed, so a bad entry means no partial
                // list is delivered.
                callback.onSuccess(devices);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onFailure(errorCode);
            }
        });
    }
}
