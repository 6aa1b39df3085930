package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.resources.insights.SleepProfileCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user's sleeps that began in a time range (epoch millis, sent as seconds) from the
 * server, for a host app.
 */
public class SleepProfileFetcher {

    private final Context context;

    public SleepProfileFetcher(Context context) {
        this.context = context;
    }

    public void fetchSleepProfile(String appUid, long from, long to, final SleepProfileCallbacks callbacks) {
        String url = ApiConfig.baseUrl + "api/insights/sleep?from=" + from / 1000 + "&to=" + to / 1000;
        AppRequests.send(context, Request.Method.GET, url, null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                callbacks.onSuccess(reply.getJSONArray("items"));
            }

            @Override
            public void onFailure(int errorCode) {
                callbacks.onFailure(errorCode);
            }
        });
    }
}
