package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.VisibleDevicesTable;
import com.lorvivel.android.object.DataBatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class SyncVisibleDevicesCommand extends Command {
    /**
     * The same key is written as a literal at the preference reads and writes below. All of them
     * must match.
     */
    private final String lastErrorKey = "SyncVisibleDevicesInNetworkCommandLastError";

    public SyncVisibleDevicesCommand(Service service, Intent intent) {
        super(service, intent);
        this.syncSource = NetworkUtils.getSyncSource(intent);
    }

    public SyncVisibleDevicesCommand(Service service, JSONObject json) {
        super(service, json);
        this.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void execute() {
        // 0 means no error has been recorded since the last success.
        long lastErrorTime = this.userSettings.getPreferences().getLong("SyncVisibleDevicesInNetworkCommandLastError", 0L);
        // isSyncDue decides, from the last error time, whether to try now.
        if (this.isSyncDue(lastErrorTime)) {
            final String url = DataApiConfig.baseUrl + "api/logging/wifi";

            try {
                // The batch is built for this command's syncSource. Null means there is nothing to
                // send.
                final DataBatch devicesBatch = VisibleDevicesTable.getInstance().readBatch(this.getService(), this.syncSource);
                if (devicesBatch != null) {
                    this.handleResponse(devicesBatch, url);
                    JSONObject data = new JSONObject();
                    data.put("devices", devicesBatch.data);
                    LorvivelRequest request = new LorvivelRequest(this.userSettings, Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            onSuccess(jsonObject);
                        }

                        public void onSuccess(JSONObject response) {
                            EventLogger.getInstance(SyncVisibleDevicesCommand.this.service).logRequestResult(url, Request.Method.POST, true);
                            // Only the time range that was sent is deleted.
                            VisibleDevicesTable.getInstance().deleteRange(SyncVisibleDevicesCommand.this.service, devicesBatch.startTime, devicesBatch.endTime);
                            // Clearing the error time to 0 lets the next run go ahead without
                            // waiting.
                            SyncVisibleDevicesCommand.this.userSettings.edit().putLong("SyncVisibleDevicesInNetworkCommandLastError", 0L).commit();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            EventLogger.getInstance(SyncVisibleDevicesCommand.this.service).logRequestResult(url, Request.Method.POST, false);
                            // No retry is scheduled. The stored time makes isSyncDue hold off
                            // later runs.
                            SyncVisibleDevicesCommand.this.userSettings.edit().putLong("SyncVisibleDevicesInNetworkCommandLastError", System.currentTimeMillis()).commit();
                        }
                    });
                    request.setShouldCache(false);
                    request.setRequiresAuth(true);
                    this.requestQueue.getQueue().add(request);
                }
            } catch (Exception ex) {
                // Exceptions are only logged. Nothing is retried from here.
                this.logger.logEvent("Exception", ex.getMessage());
            }
        }

    }

    @Override
    public boolean isNetworkRequired() {
        return true;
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
