/*
 * Sends one detected event to the data API and, after a success, runs the next command waiting in
 * the pending table, so successful posts drain that queue one command at a time. Event fields
 * arrive either from an Intent built by startEventPost or from the JSON form written by
 * writeParams, and the two use different key names. A failed post raises the retry count and
 * queues the command again through scheduleRetry.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.EventsCollectionLogTable;
import com.lorvivel.android.database.NetworkPendingCommandsTable;
import com.lorvivel.android.service.LorvivelService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventCommand extends Command {

    private String eventName;
    private long detectionTimestamp;
    private long eventTimestamp;
    private JSONObject metadata;
    private boolean simulation;
    private String ratatouilleType;
    private String ratatouilleVersion;

    public PostEventCommand(Service service, Intent intent) {
        super(service, intent);
        eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
        // Both timestamps default to -1 when the Intent lacks them, whereas the JSON constructor
        // defaults them to 0.
        detectionTimestamp = intent.getLongExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", -1);
        eventTimestamp = intent.getLongExtra("com.neuea.android.EVENT_TIMESTAMP", -1);
        simulation = intent.getBooleanExtra("EXTRA_SIMULATION_EVENT", false);
        ratatouilleType = intent.getStringExtra("EXTRA_RATATOUILLE_TYPE");
        ratatouilleVersion = intent.getStringExtra("EXTRA_RATATOUILLE_VERSION");
        String metadataString = intent.getStringExtra("com.lorvivel.android.EXTRA_JSON_OBJECT");
        if (metadataString != null) {
            try {
                // A malformed metadata string is logged and leaves metadata null; the event is
                // still posted without it.
                metadata = new JSONObject(metadataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public PostEventCommand(Service service, JSONObject json) {
        super(service, json);
        eventTimestamp = json.optLong("timestamp");
        detectionTimestamp = json.optLong("eventDetectionTimestamp");
        eventName = json.optString("name");
        // Keys here mirror writeParams; a missing ratatouille object leaves type and version null.
        metadata = json.optJSONObject("extraJson");
        simulation = json.optBoolean("eventSimulation", false);
        JSONObject ratatouille = json.optJSONObject("ratatouille");
        if (ratatouille != null) {
            ratatouilleType = ratatouille.optString("type");
            ratatouilleVersion = ratatouille.optString("version");
        }
    }

    public static void startEventPost(Context context, long timestamp, long detectionTimestamp, String name, JSONObject extraJson, boolean simulation,
                                      String ratatouilleType, String ratatouilleVersion) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 26);
        intent.putExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", detectionTimestamp);
        intent.putExtra("com.neuea.android.EVENT_TIMESTAMP", timestamp);
        intent.putExtra("com.lorvivel.android.EXTRA_NAME", name);
        intent.putExtra("EXTRA_SIMULATION_EVENT", simulation);
        intent.putExtra("EXTRA_RATATOUILLE_TYPE", ratatouilleType);
        intent.putExtra("EXTRA_RATATOUILLE_VERSION", ratatouilleVersion);
        // Metadata travels as a string because a JSONObject is neither Parcelable nor
        // Serializable; the Intent constructor parses it back.
        if (extraJson != null) {
            intent.putExtra("com.lorvivel.android.EXTRA_JSON_OBJECT", extraJson.toString());
        }
        context.startService(intent);
    }

    @Override
    public void execute() {

        // When no user is logged in nothing is sent and the command is not queued.
        if (AuthUtils.isLoggedIn(service)) {

            final String url = DataApiConfig.baseUrl + "api/events";
            JSONObject object = new JSONObject();
            try {
                // org.json removes a key when given a null value, so a null metadata, type or
                // version is left out of the body rather than sent as null.
                object.put("metadata", metadata);
                object.put("timestamp", eventTimestamp);
                object.put("detectionTimestamp", detectionTimestamp);
                object.put("name", eventName);
                object.put("test", simulation);
                JSONObject ratatouille = new JSONObject();
                ratatouille.put("type", ratatouilleType);
                ratatouille.put("version", ratatouilleVersion);
                object.put("ratatouille", ratatouille);
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.log("Info", "PostEventCommand: " + eventName + " " + eventTimestamp);

            LorvivelRequest request = new LorvivelRequest(userSettings, Request.Method.POST, url, object, retryCount, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    EventLogger.getInstance(service).logRequestResult(url, Request.Method.POST, true);

                    int statusCode = 0;
                    try {
                        // If the response has no status_code, the log row below is updated with 0.
                        statusCode = response.getInt("status_code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if ("userWokeUp".equals(eventName)) {
                        // The wake-up time is stored as eventTimestamp times 1000, so an
                        // eventTimestamp of 1500 is saved as 1500000.
                        AuthManager.getInstance(service).setWakeUpTime(eventTimestamp * 1000);
                    }
                    try {
                        // The log row is looked up by the timestamp put in the body, which is
                        // eventTimestamp.
                        EventsCollectionLogTable.getInstance().updateServerStatus(getService(), object.getLong("timestamp"), statusCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only a successful post moves the queue on; a failed one adds itself back
                    // instead.
                    sendNextPending();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    scheduleRetry(url, Request.Method.POST);
                }
            });

            requestQueue.getQueue().add(request);

        }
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
        json.put("timestamp", eventTimestamp);
        json.put("eventDetectionTimestamp", detectionTimestamp);
        json.put("name", eventName);
        json.put("extraJson", metadata);
        json.put("eventSimulation", simulation);
        JSONObject ratatouille = new JSONObject();
        ratatouille.put("type", ratatouilleType);
        ratatouille.put("version", ratatouilleVersion);
        json.put("ratatouille", ratatouille);
    }

    /**
     * Takes the first entry the table returns and removes it before executing, so it is not still
     * stored while it runs; if it fails and calls scheduleRetry it is added again. The next entry
     * is run directly, without a network check.
     */
    private void sendNextPending() {
        ArrayList<Command> pendingCommands = NetworkPendingCommandsTable.getInstance().getCommands(service);
        if (pendingCommands != null && !pendingCommands.isEmpty()) {
            logger.log("Info", "Retry sending next pending command : " +
                    pendingCommands.get(0).getCommand() + " : " + pendingCommands.get(0).getCreationTime());
            NetworkPendingCommandsTable.getInstance().removeCommand(service, pendingCommands.get(0));
            pendingCommands.get(0).execute();
        }
    }
}
