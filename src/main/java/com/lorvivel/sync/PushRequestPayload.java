package com.lorvivel.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the push request of an anonymous sign-in: the push token the server gave.
 */
public class PushRequestPayload implements AuthRequest.Payload {

    private final String code;

    public PushRequestPayload(String code) {
        this.code = code;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("push_token", code);
    }
}
