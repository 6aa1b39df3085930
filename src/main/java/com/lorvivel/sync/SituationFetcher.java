/*
 * Sends a GET to the situation endpoint with the request's timestamp and details flag in the query
 * string, under the host app's uid. It hands the reply's "situation" object to the callbacks, or
 * the error code on failure.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.resources.situation.SituationCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user's situation at a time from the server, for a host app.
 */
public class SituationFetcher {

    private final Context context;

    public SituationFetcher(Context context) {
        this.context = context;
    }

    public void fetchSituation(SituationRequestParams params, String appUid, final SituationCallbacks callbacks) {
        // For example, timestamp 1000 with details false gives
        // "api/situation?timestamp=1000&details=false".
        String url = ApiConfig.baseUrl + "api/situation?timestamp=" + params.timestamp + "&details=" + params.details;
        AppRequests.send(context, Request.Method.GET, url, null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                callbacks.onSuccess(reply.getJSONObject("situation"));
            }

            @Override
            public void onFailure(int errorCode) {
                callbacks.onFailure(errorCode);
            }
        });
    }
}
