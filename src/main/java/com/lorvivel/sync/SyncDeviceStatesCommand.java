/*
 * Sends one batch of device-state rows from DeviceStateTable, wrapped under "items", to the
 * device_states endpoint. isSendAllowed controls whether a run proceeds, using the last successful
 * time kept in AuthManager. Success deletes the batch's time range and records the time. Failure
 * calls scheduleRetry. writeParams saves nothing.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.DeviceStateTable;
import com.lorvivel.android.object.DataBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeviceStatesCommand extends ThrottledCommand {

	public SyncDeviceStatesCommand(Service service, JSONObject json) {
		super(service, json);
	}

	public SyncDeviceStatesCommand(Service service, Intent intent) {
		super(service, intent);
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
	public void execute() {
		long lastSuccessfulSyncTimestamp = AuthManager.getInstance(service).getLastDeviceStatesSyncTime();

		if (!isSendAllowed(lastSuccessfulSyncTimestamp)) {
			return;
		}

		try {
			// The sync source argument is null here, unlike the other batch reads.
			final DataBatch batch = DeviceStateTable.getInstance().readBatch(getContext(), null);
			// With no batch, no data or a null first element, the command returns without a
			// request.
			if (batch == null || batch.data == null || batch.data.isNull(0)) {
				return;
			}

			String url = ApiConfig.baseUrl + "api/logging/device_states";

			JSONObject body = new JSONObject();
			body.put("items", batch.data);

			try {
				// Settings come from AuthManager.getInstance, and the request goes to
				// RequestQueueManager directly rather than to the inherited userSettings and
				// requestQueue.
				LorvivelRequest request = new LorvivelRequest(AuthManager.getInstance(getContext()), Method.POST, url, body, accessToken, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handleSuccess(response);
					}

					public void handleSuccess(JSONObject response) {
						EventLogger.getInstance(service).logRequestResult(url, Method.POST, true);

						// The batch's range is deleted before the success time is stored, so the
						// next allowed run reads the rows that follow.
						DeviceStateTable.getInstance().deleteRange(getContext(), batch.startTime, batch.endTime);
						AuthManager.getInstance(service).setLastDeviceStatesSyncTime(System.currentTimeMillis());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						scheduleRetry(url, Method.POST);
					}
				});

				RequestQueueManager.getInstance(getContext()).getQueue().add(request);

			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError while building or queueing the request is printed, and no
				// retry is scheduled.
				e.printStackTrace();
			}

		} catch (JSONException e1) {
			// A JSONException from building the body is printed, and the run ends without a
			// request.
			e1.printStackTrace();
		}
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}
}
