/*
 * Uploads one unsynced bluetooth device record per run from BluetoothDeviceTable to the gatt
 * logging endpoint. isSendAllowed, from ThrottledCommand, decides whether a run proceeds, using
 * the last successful sync time kept in AuthManager. Success updates that time and marks the
 * device synced by its address. Failure calls scheduleRetry.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.BluetoothDeviceTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBluetoothGattCommand extends ThrottledCommand {
	private boolean forceSync;

	public SyncBluetoothGattCommand(Service service, Intent intent) {
		super(service, intent);
		forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
		syncSource = NetworkUtils.getSyncSource(intent);
	}

	public SyncBluetoothGattCommand(Service service, JSONObject json) {
		super(service, json);
		forceSync = json.optBoolean("forceSync", false);
		syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
	}

	@Override
	public void execute() {
		long lastSuccessfulSyncTimestamp = AuthManager.getInstance(service).getLastGattSyncTime();

		// A throttled run returns without reading the table.
		if (isSendAllowed(lastSuccessfulSyncTimestamp)) {
			String url = DataApiConfig.baseUrl + "api/logging/bluetooth/gatt";
			
			try {
				JSONArray data = BluetoothDeviceTable.getInstance().getUnsyncedDevices(getContext(), syncSource);

				// isNull(0) is true for an empty array and for a null first element, so neither
				// case sends a request.
				if (data != null && !data.isNull(0)) {
					// Only the first record is sent. Any further unsynced devices wait for later
					// runs, each limited by the throttle.
					final JSONObject jsonObject = data.getJSONObject(0);
		
					LorvivelRequest request = new LorvivelRequest(userSettings, Method.POST, url, jsonObject, accessToken, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							handleSuccess(response);
						}

						public void handleSuccess(JSONObject response) {
							EventLogger.getInstance(service).logRequestResult(url, Method.POST, true);
							// The sync time is stored before the address is read, so the throttle
							// advances even if marking fails below.
							AuthManager.getInstance(service).setLastGattSyncTime(System.currentTimeMillis());
							try {
								// If the sent object has no "address", a JSONException is printed
								// and the device stays unsynced, so it can be picked again on a
								// later run.
								String address = jsonObject.getString("address");
								BluetoothDeviceTable.getInstance().markSyncedByAddress(getContext(), address);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							scheduleRetry(url, Method.POST);
						}
					});
					request.setShouldCache(false);
					request.setUrgent(true);

					requestQueue.getQueue().add(request);
				}

			} catch (Exception e) {
				String message = e == null || e.getMessage() == null ? "error during json creating in SyncBluetoothGATTCommand" : "error during json creating in SyncBluetoothGATTCommand" + ": " + e.getMessage();
				// Errors while reading or building are logged through logger as an "Exception"
				// event, and no request or retry follows.
				logger.logEvent("Exception", message);				e.printStackTrace();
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
