/*
 * Downloads label definitions and replaces the local label table with them. execute queues a GET
 * with caching off. On success it logs and hands the response to a background task, which saves
 * the labels and then broadcasts an update on the main thread. On failure it logs and schedules a
 * retry. The broadcast is sent whenever the task finishes, including when the response was not a
 * success or saving threw.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.LabelTable;
import com.lorvivel.android.object.DeviceLabel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelsRefresher extends Command {
	public LabelsRefresher(Service service, Intent intent) {
		super(service, intent);
	}

	public LabelsRefresher(Service service, JSONObject json) {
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
		String url = ApiConfig.baseUrl + "api/labels";
		// The request carries the command's retryCount, and caching is switched off below so that
		// each run fetches fresh data.
		LorvivelRequest labelsRequest = new LorvivelRequest(userSettings, Request.Method.GET, url, null, retryCount, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response) {
				EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, true);
				new LabelsUpdateTask().execute(new JSONObject[]{
						response
				});
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, false);
				// Hands the URL and method to the retry scheduling inherited from the base class.
				scheduleRetry(url, Request.Method.GET);
			}
		});
		labelsRequest.setShouldCache(false);
		requestQueue.getQueue().add(labelsRequest);
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}

	@Override
	protected void writeParams(JSONObject json)
			throws JSONException {
	}


	private class LabelsUpdateTask extends AsyncTask<JSONObject, Void, Void> {


		@Override
		protected Void doInBackground(JSONObject... values) {
			return saveLabels(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Runs on the main thread after saveLabels returns, so receivers read the table only
			// after it has been written.
			broadcastUpdate(aVoid);
		}

		protected void broadcastUpdate(Void aVoid) {
			Intent i = new Intent("com.lorvivel.android.ACTION_LABELS_DEFINITION_UPDATE");
			service.sendBroadcast(i);
		}

		protected Void saveLabels(JSONObject... responses) {
			// Naming the worker thread after the task class makes it identifiable in logs.
			Thread.currentThread().setName(getClass().getSimpleName());
			try {
				JSONObject response = responses[0];
				// A response that is not a success leaves the table untouched.
				if (isSuccessResponse(response)) {
					LabelsResponse labelsResponse = new LabelsResponse();
					// A missing status_code is passed as 0.
					labelsResponse.parse(response.toString(), response.optInt("status_code", 0));
					ArrayList<DeviceLabel> labels = labelsResponse.labels;
					LabelTable labelTableHandler = LabelTable.getInstance();
					// The table is cleared before inserting. A success with no labels leaves it
					// empty, and the cache is cleared either way.
					labelTableHandler.clearTable(getService());
					if (labels != null && !labels.isEmpty()) {
						for (DeviceLabel label : labels) {
							labelTableHandler.insertLabel(getService(), label);
						}
					}
					labelTableHandler.clearCache();
				}
			} catch (Exception e) {
				// Any exception, including one thrown while clearing or inserting, is printed and
				// swallowed, so the update broadcast still follows.
				e.printStackTrace();
			}
			return null;
		}
	}
}
