/*
 * Carries a phone number and a name, plus a node set after construction, and writes them as the
 * JSON body of an auth request.
 */
package com.lorvivel.sync;

import com.lorvivel.android.object.LorvivelObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new user: phone number, name and the device's node.
 */
public class UserInfo implements AuthRequest.Payload {

    private final String phone;
    private final String name;
    private LorvivelObject node;

    public UserInfo(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    public static UserInfo fromJson(JSONObject json) {
        // Absent keys give null fields instead of throwing; no node is read back.
        return new UserInfo(json.optString("phone", null), json.optString("name", null));
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public JSONObject getNode() throws JSONException {
        return node == null ? null : node.toJson();
    }

    public void setNode(LorvivelObject node) {
        this.node = node;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // putOpt skips a null node, so the body has no "node" key until setNode gets a node. A
        // null phone or name also leaves its key out.
        return new JSONObject().put("phone", phone).put("name", name).putOpt("node", getNode());
    }
}
