/*
 * Uploads one batch of detected bluetooth devices from BluetoothDetectedDeviceTable to the
 * bluetooth logging endpoint. On success it deletes the batch's time range and old detections. A
 * failure timestamp stored in user preferences controls, through isSyncDue, whether a run
 * proceeds, unless forceSync is set. Success resets that timestamp to 0. Failure stores the
 * current time and calls scheduleRetry. forceSync is saved by writeParams so a retried copy keeps
 * it.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BluetoothDetectedDeviceTable;
import com.lorvivel.android.object.DataBatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBluetoothDevicesCommand extends Command {
	private boolean forceSync;
	/**
	 * This is the preference key for the last failure time. A value of 0, written on success or
	 * used as the default, means there is no recorded failure.
	 */
	private final String syncErrorTimestampKey = "LAST_BLE_SYNC_ERROR_TIMESTAMP";

	public SyncBluetoothDevicesCommand(Service service, Intent intent) {
		super(service, intent);
		forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
		syncSource = NetworkUtils.getSyncSource(intent);
	}

	public SyncBluetoothDevicesCommand(Service service, JSONObject json) {
		super(service, json);
		forceSync = json.optBoolean("forceSync", false);
		// A command rebuilt from JSON always marks its source as RetryAfterNetworkConnection
		// instead of reading it from the JSON.
		syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
	}

	@Override
	public void execute() {

		// A preference that was never written is read as 0.
		if (forceSync || isSyncDue(userSettings.getPreferences().getLong(syncErrorTimestampKey, 0))) {
			String url = DataApiConfig.baseUrl + "api/logging/bluetooth";

			try {
				final DataBatch batch = BluetoothDetectedDeviceTable.getInstance().readBatch(getContext(), syncSource);
                JSONArray data = batch == null ? null : batch.data;

				// A null batch or an empty batch sends nothing and leaves the failure timestamp
				// unchanged.
				if (data != null && data.length() != 0) {

					handleResponseArray(data, url);
					JSONObject jsonBody = new JSONObject();
					// The body has the shape {"devices": [...]}, using the batch array as read.
					jsonBody.put("devices", data);

					LorvivelRequest request = new LorvivelRequest(userSettings, Method.POST, url, jsonBody, accessToken, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							handleSuccess(response);
						}

						public void handleSuccess(JSONObject response) {
							EventLogger.getInstance(service).logRequestResult(url, Method.POST, true);
							// Rows are removed by the batch's own start and end times, taken from
							// the batch that was read before sending.
							BluetoothDetectedDeviceTable.getInstance().deleteRange(service, batch.startTime, batch.endTime);
							BluetoothDetectedDeviceTable.getInstance().deleteOldDetections(getContext());

							// commit writes the preference synchronously, so a later run reads the
							// reset value.
							userSettings.edit().putLong(syncErrorTimestampKey, 0).commit();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							userSettings.edit().putLong(syncErrorTimestampKey, System.currentTimeMillis()).commit();
							scheduleRetry(url, Method.POST);
						}
					});
					// Caching is turned off and the request is marked urgent before it is queued.
					request.setShouldCache(false);
					request.setUrgent(true);

					requestQueue.getQueue().add(request);
				}
			} catch (Exception e) {
				// The exception message is appended when present, and the result is recorded
				// through logger as an "Exception" event.
				String message = e == null || e.getMessage() == null ? "error during json creating in postDetectedBluetoothDevices" : "error during json creating in postDetectedBluetoothDevices" + ": " + e.getMessage();
				logger.logEvent("Exception", message);
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
		json.put("forceSync", forceSync);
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
		return true;
	}

}
