/*
 * Carries a phone sign-in's fields to the server as JSON and rebuilds them from a stored JSON
 * object.
 */
package com.lorvivel.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sign-in by phone: the number and, once the server asked for it, the phone's identifying token.
 */
public class Credentials implements AuthRequest.Payload {

    private final String identifyingToken;
    private final String phone;

    public Credentials(String identifyingToken, String phone) {
        this.identifyingToken = identifyingToken;
        this.phone = phone;
    }

    public Credentials(String phone) {
        this(null, phone);
    }

    /**
     * A missing key gives null rather than an empty string.
     */
    public static Credentials fromJson(JSONObject json) {
        return new Credentials(json.optString("identifyingToken", null), json.optString("phone", null));
    }

    public String getPhone() {
        return phone;
    }

    public String getIdentifyingToken() {
        return identifyingToken;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // putOpt leaves out a null token, so a first sign-in sends only "phone" and a later one
        // adds "identifying_token".
        return new JSONObject().put("phone", phone).putOpt("identifying_token", identifyingToken);
    }
}
