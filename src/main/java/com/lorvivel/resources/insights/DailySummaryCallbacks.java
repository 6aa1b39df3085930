package com.lorvivel.resources.insights;

import org.json.JSONObject;

/**
 * The answer of a read from the server for a host app: the day's summary as the server holds it, or an error code (1: the server
 * refused or could not be reached, 2: its answer could not be read).
 */
public interface DailySummaryCallbacks {
    void onSuccess(JSONObject summary);

    void onFailure(int errorCode);
}
