package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.MiscEventTable;
import com.lorvivel.android.object.DataBatch;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class SyncSensorsCommand extends ThrottledCommand {

    public SyncSensorsCommand(final Service service, Intent intent) {
        super(service, intent);
        // Taken from the intent here. A command rebuilt from JSON always uses
        // RetryAfterNetworkConnection.
        this.syncSource = NetworkUtils.getSyncSource(intent);
    }

    public SyncSensorsCommand(Service service, JSONObject json) {
        super(service, json);
        this.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void execute() {
        AuthManager authManager = AuthManager.getInstance(this.service);
        // Throttled on the last successful sensors send.
        if (this.isSendAllowed(authManager.getSensorsLastSent())) {
            final Map<String, DataBatch> summaries = MiscEventTable.getInstance().getSummaries(this.getService());
            // A null or empty summary map sends nothing.
            if (summaries != null && summaries.size() > 0) {
                Iterator<Map.Entry<String, DataBatch>> iterator = summaries.entrySet().iterator();

                // Sends one POST per collection, keyed by the map key. Each request succeeds or
                // fails on its own.
                while (iterator.hasNext()) {
                    Map.Entry<String, DataBatch> entry = iterator.next();
                    JSONObject data = new JSONObject();

                    // If a put fails, the request is still sent with whatever fields made it into
                    // the body.
                    try {
                        data.put("items", (entry.getValue()).data);
                        data.put("collection", entry.getKey());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    final String collection = entry.getKey();
                    String url = ApiConfig.baseUrl + "api/logging/sensors";
                    // Unlike the other commands, no retryCount is passed here.
                    LorvivelRequest request = new LorvivelRequest(this.userSettings, Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            onSuccess(jsonObject);
                        }

                        public void onSuccess(JSONObject response) {
                            EventLogger.getInstance(SyncSensorsCommand.this.service).logRequestResult(url, Request.Method.POST, true);
                            // Deletes only the time range that was sent for this collection. Rows
                            // outside that range are kept.
                            MiscEventTable.getInstance().deleteInRange(SyncSensorsCommand.this.service, collection, (entry.getValue()).startTime, (entry.getValue()).endTime);
                            // The last-sent time is updated once for each collection that
                            // succeeds.
                            AuthManager.getInstance(SyncSensorsCommand.this.service).setSensorsLastSent(System.currentTimeMillis());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            SyncSensorsCommand.this.scheduleRetry(url, Request.Method.POST);
                        }
                    });
                    request.setRequiresAuth(true);
                    this.requestQueue.getQueue().add(request);
                }
            }
        }

    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {
    }

    @Override
    public boolean isUrgent() {
        return false;
    }
}
