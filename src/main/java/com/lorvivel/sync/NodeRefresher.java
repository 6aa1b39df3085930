/*
 * Downloads the node list and rebuilds the local node table from it. execute queues a GET with
 * caching off. On success it logs and passes the response to a background task that clears the
 * table, inserts each node, reloads the table's cache and broadcasts a nodes update. On failure it
 * schedules a retry. startNodesSync starts the service with command number 3.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.android.service.LorvivelService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeRefresher extends Command {
	public NodeRefresher(Service service, Intent intent) {
		super(service, intent);
	}

	public NodeRefresher(Service service, JSONObject json) {
		super(service, json);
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
	public void execute() {
		String nodeUrl = ApiConfig.baseUrl + "api/nodes/";
		LorvivelRequest nodesRequest = new LorvivelRequest(userSettings, Request.Method.GET, nodeUrl, null, retryCount, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response) {
				EventLogger.getInstance(service).logRequestResult(nodeUrl, Request.Method.GET, true);
				new NodesUpdateTask().execute(new JSONObject[]{
						response
				});
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Failures go straight to the inherited retry scheduling, without being logged.
				scheduleRetry(nodeUrl, Request.Method.GET);
			}
		});
		nodesRequest.setShouldCache(false);
		requestQueue.getQueue().add(nodesRequest);
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}

	@Override
	protected void writeParams(JSONObject json)
			throws JSONException {
	}

	public static void startNodesSync(Service service) {
		Intent intent = new Intent(service, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
		service.startService(intent);
	}


	private class NodesUpdateTask extends AsyncTask<JSONObject, Void, Object> {
		@Override
		protected Object doInBackground(JSONObject... responses) {
			return saveNodes(responses);
		}

		protected NodesResponse saveNodes(JSONObject... responses) {
			// Naming the worker thread after the task class makes it identifiable in logs.
			Thread.currentThread().setName(getClass().getSimpleName());
			JSONObject response = responses[0];
			// The broadcast below is sent from the background thread, and it also goes out when
			// the response is not a success.
			if (isSuccessResponse(response)) {
				NodesResponse nodesResponse = new NodesResponse();
				// A missing status_code is passed as 0.
				nodesResponse.parse(response.toString(), response.optInt("status_code", 0));
				ArrayList<LorvivelObject> nodes = nodesResponse.getNodes();
				NodeTable nodeTable = NodeTable.getInstance(getService());
				nodeTable.clearTable(getService());
				for (LorvivelObject node : nodes) {
					// Because the table was just cleared, insertIfAbsent can skip only duplicates
					// that occur within this same response.
					nodeTable.insertIfAbsent(node, getService());
				}
				// Reloading the cache after all inserts keeps in-memory reads in step with the
				// rebuilt table.
				nodeTable.loadCache(getService());
			}

			// No exception is caught in this method, so a failure while saving ends the task
			// before this broadcast is sent.
			Intent i = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
			service.sendBroadcast(i);
			return null;
		}
	}
}
