/*
 * Fetches capabilities through AuthRequest and hands the list from the response to
 * CapabilityTable.replaceAll. Failures are logged and passed to scheduleRetry. appUid comes either
 * from an intent extra or from the "appUid" key of a saved JSON object. writeParams writes it back
 * under the same key, so a command rebuilt from JSON keeps it. sendFetchCapabilitiesIntent starts
 * the service with that extra.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.lorvivel.android.database.CapabilityTable;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.networkproxy.data.response.CapabilitiesResponse;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchCapabilitiesCommand extends Command {

	private String appUid;

	public FetchCapabilitiesCommand(Service service, Intent intent) {
		super(service, intent);
		// This is null when the extra is absent. TextUtils.isEmpty in execute treats null as
		// empty.
		appUid = intent.getStringExtra("com.lorvivel.android.EXTRA_APP_UID");
	}

	public FetchCapabilitiesCommand(Service service, JSONObject json) {
		super(service, json);
		// optString returns an empty string when the key is missing, which execute treats the same
		// as no uid.
		appUid = json.optString("appUid");
	}

	@Override
	public void execute() {
		// A request is sent only when appUid is non-empty or NetworkUtils.isWeaveApp is true.
		// Otherwise execute does nothing and schedules no retry.
		if (!TextUtils.isEmpty(appUid) || NetworkUtils.isWeaveApp(service)) {
			AuthRequestParams params = new AuthRequestParams(service, appUid, DataApiConfig.baseUrl, Method.GET, new AuthCallback() {
	
				@Override
				public void onResultSuccess(BaseResponseData data, Object tag) {
					EventLogger.getInstance(service).logRequestResult("v1/capabilities?pageSize=100", Method.GET, true);
	
					// The cast relies on AuthRequest delivering a CapabilitiesResponse. Any other
					// type throws ClassCastException inside the callback.
					CapabilityTable.getInstance().replaceAll(service, ((CapabilitiesResponse) data).getCapabilities());
				}
	
				@Override
				public void onResultError(String error, Object tag) {
					EventLogger.getInstance(service).logRequestResult("v1/capabilities?pageSize=100", Method.GET, false);
	
					// The retry is keyed by the same relative path string that is used for
					// logging, not by a full url.
					scheduleRetry("v1/capabilities?pageSize=100", Method.GET);
				}
			});
			new AuthRequest(params).execute();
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
	protected void writeParams(JSONObject json) throws JSONException {
		json.put("appUid", appUid);
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}
	
	/**
	 * Starts LorvivelService with command code 13.
	 */
	public static void sendFetchCapabilitiesIntent(Context context, String appUid) {
		Intent intent = new Intent(context, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 13);
		intent.putExtra("com.lorvivel.android.EXTRA_APP_UID", appUid);
		context.startService(intent);
	}
}
