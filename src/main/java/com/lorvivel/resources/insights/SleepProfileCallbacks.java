package com.lorvivel.resources.insights;

import org.json.JSONArray;

/**
 * The answer of a read from the server for a host app: the sleep records of the range, or an error code (1: the server
 * refused or could not be reached, 2: its answer could not be read).
 */
public interface SleepProfileCallbacks {
    void onSuccess(JSONArray sleeps);

    void onFailure(int errorCode);
}
