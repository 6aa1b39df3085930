/*
 * Turns an epoch-millis date into a day string, sends a GET for that day's summary under the host
 * app's id, and hands the callbacks either the reply's "summary" object or the failure code.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.resources.insights.DailySummaryCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the user's summary of one day (the device's calendar day of the given epoch millis)
 * from the server, for a host app.
 */
public class DailySummaryFetcher {

    private final Context context;

    public DailySummaryFetcher(Context context) {
        this.context = context;
    }

    public void fetchDailySummary(String appUid, long date, final DailySummaryCallbacks callbacks) {
        // The day comes from the device's default time zone, so millis 0 gives "1970-01-01" at UTC
        // but "1969-12-31" west of it, while Locale.US keeps the digits ASCII for the query.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(date));
        AppRequests.send(context, Request.Method.GET, ApiConfig.baseUrl + "api/insights/daily_summary?date=" + day, null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                // Only the "summary" object reaches the callback, not the whole reply.
                callbacks.onSuccess(reply.getJSONObject("summary"));
            }

            @Override
            public void onFailure(int errorCode) {
                callbacks.onFailure(errorCode);
            }
        });
    }
}
