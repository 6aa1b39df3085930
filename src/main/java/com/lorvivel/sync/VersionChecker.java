/*
 * Asks the server whether this app version is valid and records a minimum version in user
 * settings. execute builds the validate URL from the app's version code and queues a GET with
 * caching off. A response whose status is not "failure" stores this version as the minimum. A
 * "failure" response stores the minimumVersion from its first error when present. Either way a
 * user-data-updated broadcast follows. Network errors are only logged, and startVersionCheck
 * starts the service with command number 45.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker extends Command {

	public VersionChecker(Service service, Intent intent) {
		super(service, intent);
	}

	public VersionChecker(Service service, JSONObject json) {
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
	public void execute() {
		String template = DataApiConfig.baseUrl + "api/validate?version=number&platform=android";
		int version = NetworkUtils.getAppVersionCode(service);
		// Example: with version code 57, the query becomes version=57&platform=android.
		final String url = template.replace("number", String.valueOf(version));
		LorvivelRequest versionRequest = new LorvivelRequest(userSettings, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response) {
				EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, true);
				try {
					// A missing status, errors array or first error throws, the exception is
					// caught below, and the broadcast is still sent.
					if (response.getString("status").equalsIgnoreCase("failure")) {
						JSONArray errors = response.getJSONArray("errors");
						// -1 stands for a missing field, in which case the stored minimum is left
						// unchanged.
						int minVersion = errors.getJSONObject(0).optInt("minimumVersion", -1);
						if (minVersion != -1) {
							userSettings.setMinVersion(minVersion);
						}
					} else {
						// Any status other than "failure", in any letter case, stores the current
						// version code as the minimum.
						userSettings.setMinVersion(version);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent("com.lorvivel.android.ACTION_USER_DATA_UPDATED");
				service.sendBroadcast(i);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// No retry is scheduled, so a failed check simply ends here.
				EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, false);
			}
		});
		versionRequest.setShouldCache(false);
		requestQueue.getQueue().add(versionRequest);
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

	public static void startVersionCheck(Context context) {
		Intent intent = new Intent(context, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 45);
		context.startService(intent);
	}
}
