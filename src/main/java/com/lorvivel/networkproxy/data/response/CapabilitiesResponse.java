/*
 * Parses the server's capability list into Capability objects, kept in the order of the items
 * array.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.resources.device.Capability;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's capability list: {"items": [capability...]}.
 */
public class CapabilitiesResponse extends BaseResponseData {

    /**
     * getCapabilities returns this list itself, not a copy.
     */
    private final ArrayList<Capability> capabilities = new ArrayList<>();

    public ArrayList<Capability> getCapabilities() {
        return capabilities;
    }

    public static CapabilitiesResponse fromJson(JSONObject json) throws JSONException {
        CapabilitiesResponse response = new CapabilitiesResponse();
        JSONArray items = json.optJSONArray("items");
        // A missing items array gives an empty list; an element that is not an object, or that
        // lacks name, throws JSONException and no response is returned.
        for (int i = 0; items != null && i < items.length(); i++) {
            response.capabilities.add(Capability.fromJson(items.getJSONObject(i)));
        }
        return response;
    }
}
