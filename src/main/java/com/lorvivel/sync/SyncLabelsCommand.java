package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class SyncLabelsCommand extends Command {
    private String nodeId;
    public static final String TAG = SyncLabelsCommand.class.getSimpleName();
    /**
     * Intent extra keys are built from the simple class name, e.g.
     * "SyncLabelsCommand.param.LorvivelId". Senders must use these constants.
     */
    public static final String LORVIVEL_ID_PARAM = TAG + ".param.LorvivelId";
    public static final String REMOVE_LABELS_PARAM = TAG + ".param.lablesRemoveInServer";
    public static final String ADD_LABELS_PARAM = TAG + ".param.lablesToAddInServer";
    private HashSet<String> labelsToRemove;
    private HashSet<String> labelsToAdd;
    private boolean shouldRefreshNodes = true;

    /**
     * The keys read here, including the "Lables" spellings, must match those written in
     * writeParams.
     */
    public SyncLabelsCommand(Service service, JSONObject json) {
        super(service, json);

        try {
            // Defaults to refreshing nodes when the key is absent.
            this.shouldRefreshNodes = json.optBoolean("shouldRefreshNodesWhenFinish", true);
            this.nodeId = json.optString("nodeId");
            JSONArray addLabels = json.optJSONArray("newLablesToAddInServer");
            JSONArray removeLabels = json.optJSONArray("lablesToRemoveInServer");
            // The sets are created before parsing, so they are never null on this path. A bad
            // entry leaves them holding only the labels read before it.
            this.labelsToAdd = new HashSet<>();
            this.labelsToRemove = new HashSet<>();

            int i;
            for (i = 0; addLabels != null && i < addLabels.length(); ++i) {
                this.labelsToAdd.add(addLabels.getString(i));
            }

            for (i = 0; removeLabels != null && i < removeLabels.length(); ++i) {
                this.labelsToRemove.add(removeLabels.getString(i));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    public SyncLabelsCommand(Service service, Intent intent) {
        super(service, intent);
        // Both extras must be present. execute and writeParams call isEmpty and iterator on these
        // sets.
        this.labelsToRemove = (HashSet) intent.getSerializableExtra(REMOVE_LABELS_PARAM);
        this.labelsToAdd = (HashSet) intent.getSerializableExtra(ADD_LABELS_PARAM);
        this.nodeId = intent.getStringExtra(LORVIVEL_ID_PARAM);
        this.shouldRefreshNodes = intent.getBooleanExtra("com.lorvivel.android.SHOULD_REFESH_NODES_WHEN_FINISH", true);
    }

    @Override
    public void execute() {
        // The URL ends in "?" so query parameters can be appended. nodeId is inserted as it is.
        final StringBuilder url = new StringBuilder(ApiConfig.baseUrl)
                .append("api/nodes/")
                .append(this.nodeId)
                .append("/labels?");

        // Remove and add are queued one after the other. Neither waits for the other's response.
        if (!this.labelsToRemove.isEmpty()) {
            try {
                JSONObject body = new JSONObject();
                // labels to remove are passed as ids[] query parameters of a DELETE request
                StringBuilder urlWithParams = new StringBuilder(url.toString());
                Iterator<String> iterator = this.labelsToRemove.iterator();
                // "&" goes only between parameters. Labels a and b give
                // ".../labels?ids[]=a&ids[]=b", with values unencoded.
                int counter = 0;

                while (iterator.hasNext()) {
                    String removeLabel = iterator.next();
                    if (counter != 0) {
                        urlWithParams.append("&");
                    }

                    urlWithParams.append("ids[]=").append(removeLabel);
                    ++counter;
                }

                // The body is an empty JSON object.
                LorvivelRequest removeRequest = new LorvivelRequest(AuthManager.getInstance(this.service), Request.Method.DELETE, urlWithParams.toString(), body, new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        onSuccess(jsonObject);
                    }

                    public void onSuccess(JSONObject response) {
                        // Logs the URL without the ids[] parameters.
                        EventLogger.getInstance(SyncLabelsCommand.this.service).logRequestResult(url.toString(), Request.Method.DELETE, true);
                        if (SyncLabelsCommand.this.shouldRefreshNodes) {
                            NodeRefresher.startNodesSync(SyncLabelsCommand.this.service);
                        }

                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failure is only logged. No retry is scheduled.
                        EventLogger.getInstance(SyncLabelsCommand.this.service).logRequestResult(url.toString(), Request.Method.DELETE, false);
                    }
                });
                this.requestQueue.getQueue().add(removeRequest);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!this.labelsToAdd.isEmpty()) {
            try {
                JSONObject body = new JSONObject();
                JSONArray itemsArray = new JSONArray();
                Iterator<String> iterator = this.labelsToAdd.iterator();

                while (iterator.hasNext()) {
                    String label = iterator.next();
                    itemsArray.put(label);
                }

                // POSTs {"ids": [...]} to the same URL, trailing "?" included.
                body.put("ids", itemsArray);
                LorvivelRequest addRequest = new LorvivelRequest(AuthManager.getInstance(this.service), Request.Method.POST, url.toString(), body, new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        onSuccess(jsonObject);
                    }

                    // When both requests succeed, a node refresh can start twice.
                    public void onSuccess(JSONObject response) {
                        if (SyncLabelsCommand.this.shouldRefreshNodes) {
                            NodeRefresher.startNodesSync(SyncLabelsCommand.this.service);
                        }

                    }
                }, new Response.ErrorListener() {
                    // A failure to add labels stores the command for a retry.
                    public void onErrorResponse(VolleyError volleyError) {
                        SyncLabelsCommand.this.scheduleRetry(url.toString(), Request.Method.POST);
                    }
                });
                this.requestQueue.getQueue().add(addRequest);
            } catch (Exception ex) {
                ex.printStackTrace();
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
        // Keys here must match those read by the JSON constructor.
        json.put("shouldRefreshNodesWhenFinish", this.shouldRefreshNodes);
        JSONArray addLabels = new JSONArray();
        Iterator<String> addIterator = this.labelsToAdd.iterator();

        while (addIterator.hasNext()) {
            String label = addIterator.next();
            addLabels.put(label);
        }

        JSONArray removeLabels = new JSONArray();
        Iterator<String> removeIterator = this.labelsToRemove.iterator();

        while (removeIterator.hasNext()) {
            String label = removeIterator.next();
            removeLabels.put(label);
        }

        json.put("lablesToRemoveInServer", removeLabels);
        json.put("newLablesToAddInServer", addLabels);
        json.put("nodeId", this.nodeId);
    }

    @Override
    public boolean isUrgent() {
        return false;
    }
}
