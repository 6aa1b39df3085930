/*
 * Stand-in for the Ratatouille engine's state report (the maker's native library, not served),
 * handed to RatatouilleClientCallback.notifyStateChanged after each update: the channel updated,
 * the codes of the events it raised and the channels the engine holds data for.
 */
package com.lorvivel.ratatouille;

import org.json.JSONObject;

public class RatatouilleResult {
    private final JSONObject state;

    RatatouilleResult(JSONObject state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
