/*
 * Base for units of sync work that a service builds either from an Intent or from a JSON snapshot,
 * runs through execute, and can persist again through toJson. Both constructors share one setup
 * path. toJson writes the same command, creationTime and retry keys that the JSON constructor
 * reads back, and subclasses add their own fields through writeParams. Deferred or failed work
 * goes into NetworkPendingCommandsTable through logRequest or scheduleRetry, and the retry count
 * is part of the JSON form.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.NetworkPendingCommandsTable;
import com.lorvivel.android.object.DataBatch;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command {

    protected Service service;
    protected EventLogger logger;
    protected AuthManager userSettings;
    protected RequestQueueManager requestQueue;
    protected String accessToken;
    protected int retryCount;
    protected Consts.SyncSource syncSource;
    /**
     * Numeric command code, the same value CommandFactory switches on; it stays 0 when the Intent
     * has no extras.
     */
    private int command;
    /**
     * Written by toJson and restored by the JSON constructor, so it keeps the first construction
     * time across a save and reload.
     */
    private long creationTime;
    /**
     * Set to the current time on every construction, including a JSON restore, and used as the
     * identity in equals; toJson does not write it.
     */
    private long createdAt;

    public Command(Service service, Intent intent) {
        syncSource = Consts.SyncSource.NotDefined;
        this.service = service;
        if (intent.getExtras() != null) {
            this.command = intent.getExtras().getInt("com.lorvivel.android.EXTRA_COMMAND");
        }
        this.createdAt = System.currentTimeMillis();
        this.userSettings = AuthManager.getInstance(this.service);
        this.requestQueue = RequestQueueManager.getInstance(this.service);
        this.accessToken = this.userSettings.getToken();
        this.logger = EventLogger.getInstance(this.service.getApplicationContext());
        this.creationTime = System.currentTimeMillis();
        this.retryCount = 0;
    }

    public Command(Service service, JSONObject json) {
        // Delegating with an empty Intent runs the shared setup; that Intent has no extras, so
        // command stays 0 until the JSON sets it.
        this(service, new Intent());

        try {
            // getInt throws when command is missing, which skips the next two lines and leaves
            // creationTime at now and retryCount at 0; the other two keys use opt getters and
            // default to 0 when absent.
            this.command = json.getInt("command");
            this.creationTime = json.optLong("creationTime");
            this.retryCount = json.optInt("retry");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected abstract void writeParams(JSONObject json) throws JSONException;

    /**
     * A JSONException is caught here, and the partly filled object is still returned.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("command", command);
            json.put("creationTime", creationTime);
            json.put("retry", retryCount);
            writeParams(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getCommand() {
        return command;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public abstract boolean isRetryable();

    public abstract boolean isUrgent();

    public abstract void onStart();

    public abstract void execute();

    public Service getService() {
        return service;
    }

    public Context getContext() {
        return service;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Command) {
            // Two commands are equal only when built in the same millisecond, so a copy restored
            // from JSON never equals the instance that was saved.
            if (((Command) o).getCreatedAt() == createdAt) {
                return true;
            }
        }
        return false;
    }

    /**
     * status_code wins when present, and only 200 or 201 count, so
     * {"status_code":204,"status":"success"} gives false. Without status_code, status must equal
     * success ignoring case; with neither key the result is false.
     */
    public boolean isSuccessResponse(JSONObject responseJson) {
        boolean isSuccess = false;
        if (responseJson.has("status_code")) {
            try {
                int statusCode = responseJson.getInt("status_code");
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                    isSuccess = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (responseJson.has("status")) {
            try {
                isSuccess = responseJson.getString("status").equalsIgnoreCase("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public boolean isSyncDue(long lastSyncTimeInMillis) {
        // True only when at least an hour has passed and the network is connected; a last sync 59
        // minutes ago gives false whatever the network state.
        return (System.currentTimeMillis() - lastSyncTimeInMillis >= DateUtils.HOUR_IN_MILLIS) && NetworkUtils.isNetworkConnected(service);
    }

    public void handleResponse(DataBatch batch, String key) {
        if (batch != null) {
            handleResponseArray(batch.data, key);
        }
    }

    public void handleResponseArray(JSONArray data, String key) {
        if (data != null) {
            if (data.length() == 0) {
                return;
            }
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    abstract public boolean isNetworkRequired();

    /**
     * Queues this command in the pending table as well as logging, so every refusal that
     * ThrottledCommand reports through here also leaves the command queued.
     */
    public void logRequest(String msg) {
        NetworkPendingCommandsTable.getInstance().addCommand(this);
        this.logger.log("ApiRequest", msg);
    }

    /**
     * retryCount is raised before the command is queued, so the queued instance already carries
     * the new count; the request is then logged as failed.
     */
    protected void scheduleRetry(String url, int method) {
        this.retryCount++;
        NetworkPendingCommandsTable.getInstance().addCommand(this);
        logger.logRequestResult(url, method, false);
    }
}
