package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.RatatouileLoggingTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.ratatouille.RatatouillePersistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class RatatouilleLoggingCommand extends ThrottledCommand {
    private boolean forceSync;

    public RatatouilleLoggingCommand(Service service, Intent intent) {
        super(service, intent);
        this.forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        // A command rebuilt from JSON cannot recover this, because writeParams stores only
        // forceSync. The JSON constructor uses RetryAfterNetworkConnection instead.
        this.syncSource = NetworkUtils.getSyncSource(intent);
    }

    public RatatouilleLoggingCommand(Service service, JSONObject json) {
        super(service, json);
        this.forceSync = json.optBoolean("forceSync", false);
        this.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void execute() {
        AuthManager authManager = AuthManager.getInstance(this.service);
        // Throttled on the last successful send time. Nothing happens when sending is not allowed
        // yet.
        if (this.isSendAllowed(authManager.getRatatouilleLastSent())) {
            final String url = DataApiConfig.baseUrl+ "api/logging/ratatouille";

            try {
                final ArrayList<RatatouileLoggingTable.Entry> entries = RatatouileLoggingTable.getInstance().getUnsynced(this.service);
                final JSONObject data = new JSONObject();
                JSONArray items = this.buildItems(entries);
                // With nothing unsynced, no request is sent and the last-sent time stays
                // unchanged.
                if (entries == null || entries.size() == 0) {
                    return;
                }

                data.put("items", items);
                LorvivelRequest request = new LorvivelRequest(this.userSettings, Request.Method.POST, url, data, this.retryCount, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSuccess(response);
                    }

                    public void onSuccess(JSONObject response) {
                        EventLogger.getInstance(RatatouilleLoggingCommand.this.service).logRequestResult(url, Request.Method.POST, true);
                        boolean hasMore;
                        if (entries != null && !entries.isEmpty()) {
                            // a full batch of 500 means more entries are waiting
                            hasMore = entries.size() == 500;
                            // The whole timestamp range of the batch is marked synced, including
                            // entries that buildItems left out of the body.
                            RatatouilleLoggingCommand.this.markBatchSynced(entries);
                        } else {
                            hasMore = false;
                        }

                        // two days ago, in seconds
                        long twoDaysAgo = (System.currentTimeMillis() - 172800000L) / 1000L;
                        // Deletes every entry older than 48 hours (172800000 ms, then converted to
                        // seconds), whether or not it was synced.
                        RatatouileLoggingTable.getInstance().deleteRange(RatatouilleLoggingCommand.this.service, 0L, twoDaysAgo);
                        // After a full batch, another upload is requested at once. The last-sent
                        // time is not updated, so the throttle does not hold back the next batch.
                        if (hasMore) {
                            SyncHelper.requestDataUpload(RatatouilleLoggingCommand.this.service);
                        } else {
                            AuthManager.getInstance(RatatouilleLoggingCommand.this.service).setRatatouilleLastSent(System.currentTimeMillis());
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        RatatouilleLoggingCommand.this.scheduleRetry(url, Request.Method.POST);
                    }
                });

                // Each POST carries a fresh batch, so responses are not cached.
                request.setShouldCache(false);
                request.setRequiresAuth(true);
                this.requestQueue.getQueue().add(request);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.logger.logEvent("Error", "an exception occurred when tried to perform SyncRatatouilleLoggingCommand [" + ex.getClass().getName() + ": " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()) + "]");
            }
        }
    }

    /**
     * Entries with no persistence, or whose toJson is null, are skipped, so items can be shorter
     * than entries. Each item is tagged with this command's syncSource.
     */
    private JSONArray buildItems(ArrayList<RatatouileLoggingTable.Entry> entries) {
        JSONArray items = new JSONArray();
        Iterator<RatatouileLoggingTable.Entry> iterator = entries.iterator();

        while (iterator.hasNext()) {
            RatatouileLoggingTable.Entry entry = iterator.next();
            RatatouillePersistence persistence = entry.getPersistence();
            if (persistence != null) {
                JSONObject json = persistence.toJson();
                if (json != null) {
                    try {
                        json.put("syncSource", this.syncSource);
                        items.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return items;
    }

    /**
     * Requires a non-empty list because it reads get(0). fromTime ends as the largest timestamp
     * and toTime as the smallest. For timestamps 5, 9 and 3 this calls markSynced(3, 9).
     */
    protected void markBatchSynced(ArrayList<RatatouileLoggingTable.Entry> entries) {
        long fromTime = entries.get(0).getTimestamp();
        long toTime = entries.get(0).getTimestamp();

        for (RatatouileLoggingTable.Entry entry : entries) {
            if (entry.getTimestamp() > fromTime) {
                fromTime = entry.getTimestamp();
            }

            if (entry.getTimestamp() < toTime) {
                toTime = entry.getTimestamp();
            }
        }

        RatatouileLoggingTable.getInstance().markSynced(this.getService(), toTime, fromTime);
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
        // Only forceSync is persisted. syncSource is reset when the command is rebuilt from JSON.
        json.put("forceSync", this.forceSync);
    }

    @Override
    public boolean isNetworkRequired() {
        return true;
    }

    @Override
    public boolean isUrgent() {
        return false;
    }
}
