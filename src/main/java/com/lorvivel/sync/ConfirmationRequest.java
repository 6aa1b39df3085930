package com.lorvivel.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The code the user got by SMS, and whether the Lorvivel app itself asks.
 */
public class ConfirmationRequest implements AuthRequest.Payload {

    private final String code;
    private final boolean weaveApp;

    public ConfirmationRequest(String code, boolean weaveApp) {
        this.code = code;
        this.weaveApp = weaveApp;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", code).put("weave_app", weaveApp);
    }
}
