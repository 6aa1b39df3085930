/*
 * Uploads debug log rows to the data API in batches, gated by a user setting, by
 * ThrottledCommand's timing, power and Wi-Fi rules, and by an in-progress flag kept in
 * AuthManager. The upload runs on a background thread through OperationRunner. Each successful
 * batch is deleted from the log table and the next is tried at once, while a failure clears the
 * flag and queues the command for retry.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.LogsTableHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLogCommand extends ThrottledCommand {


    public SendLogCommand(Service service, Intent intent) {
        super(service, intent);
        syncSource = NetworkUtils.getSyncSource(intent);
    }

    public SendLogCommand(Service service, JSONObject json) {
        super(service, json);
        // A command restored from JSON is marked as a retry after network connection, whatever
        // source it first had.
        syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void execute() {
        if (!AuthManager.getInstance(service).isAutoSyncLogsEnabled()){
            logger.log("Info", "SendLogServiceCommand - Not sending log : service is not enable for the user");
            return;
        }

        long lastSentLogTime = AuthManager.getInstance(service).getLastLogSentTime();
        // isSendAllowed also queues this command in the pending table when it refuses.
        if (!isSendAllowed(lastSentLogTime)){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendLogs();
            }
        };
        OperationRunner.getInstance().runInThread(service, getClass().getSimpleName(), runnable);
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public boolean isUrgent() {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    @Override
    protected void writeParams(JSONObject json) throws JSONException {

    }

    private void sendLogs() {
        // The flag is set just before a request is queued and cleared in both callbacks, so a call
        // made while a request is outstanding returns here.
        if (AuthManager.getInstance(service).isSendingLogs()) {
            // a log upload is already in progress
            return;
        }
        final String url = DataApiConfig.apiUrl + "api/logging/debug_logs";
        final JSONArray logs = LogsTableHandler.getInstance().readRecentLogs(service);
        // Only a count above 200 starts an upload: 200 rows send nothing, while 201 rows go out
        // together in one POST.
        if (logs.length() > 200) {
            JSONObject object = new JSONObject();
            try {
                object.put("data", logs);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LorvivelRequest request = new LorvivelRequest(AuthManager.getInstance(service), Request.Method.POST, url, object, retryCount,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                                userSettings.setSendingLogs(false);
                                AuthManager.getInstance(service).setLastLogSentTime(System.currentTimeMillis());
                                logger.logRequestResult(url, Request.Method.POST, true);
                                // Deletes exactly the rows that were sent, then calls sendLogs
                                // again, which posts once more only if more than 200 rows remain.
                                LogsTableHandler.getInstance().deleteBatch(service, logs);
                                sendLogs();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    userSettings.setSendingLogs(false);
                    scheduleRetry(url, Request.Method.POST);
                }
            });

            // Set before the request is added, so a call arriving in the meantime already sees it.
            userSettings.setSendingLogs(true);
            request.setDebugRequest(true);
            RequestQueueManager.getInstance(service).getQueue().add(request);
        }
    }

}
