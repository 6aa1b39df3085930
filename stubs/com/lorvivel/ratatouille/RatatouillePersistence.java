/*
 * Stand-in for the Ratatouille engine's state snapshot (the maker's native library, not served):
 * {"version", "timestamp" (seconds), "channels": {name: {"received" (ms), "data"}}}. The engine
 * hands one to RatatouilleClientCallback.persist after each update and takes the last one back in
 * its constructor.
 */
package com.lorvivel.ratatouille;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouillePersistence {
    private final JSONObject json;

    public RatatouillePersistence(String json) throws JSONException {
        this(new JSONObject(json));
    }

    RatatouillePersistence(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
