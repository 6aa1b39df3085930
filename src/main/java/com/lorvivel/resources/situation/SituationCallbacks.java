package com.lorvivel.resources.situation;

import org.json.JSONObject;

/**
 * The answer of a read from the server for a host app: the user's situation at the asked time, or an error code (1: the server
 * refused or could not be reached, 2: its answer could not be read).
 */
public interface SituationCallbacks {
    void onSuccess(JSONObject situation);

    void onFailure(int errorCode);
}
