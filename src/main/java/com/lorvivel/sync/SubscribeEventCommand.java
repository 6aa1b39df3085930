/*
 * Registers or unregisters an app's push subscription for a named event. The constructor reads
 * every input from intent extras. execute picks the register or unregister path from the
 * registration action. Register POSTs to v1/subscriptions and stores a row in
 * EventSubscriberTable. Unregister DELETEs v1/subscriptions/<identifier> and removes the row. Both
 * paths report the outcome through AuthUtils, and their error listeners report status 2 without
 * calling scheduleRetry. The JSON constructor always throws and writeParams writes nothing, so
 * this command cannot be restored from saved JSON.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.EventSubscriberTable;
import com.lorvivel.android.service.LorvivelService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeEventCommand extends Command {

	private static final String TAG = SubscribeEventCommand.class.getSimpleName();

	private String eventName;
	private String registrationAction;
	private String applicationId;
	private String subscriptionIdentifier;
	/**
	 * This access token is passed to LorvivelRequest in place of the inherited accessToken.
	 */
	private String token;

	public SubscribeEventCommand(Service service, Intent intent) {
		super(service, intent);
		eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME");
		registrationAction = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION");
		applicationId = intent.getStringExtra("com.lorvivel.android.EXTRA_APPLICATION_ID");
		subscriptionIdentifier = intent.getStringExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_IDENTIFIER");
		token = intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN");
	}

	public SubscribeEventCommand(Service service, JSONObject json) {
		super(service, json);
		// super runs first and then the exception is thrown, so no instance ever completes
		// construction through this path.
		throw new IllegalStateException("calling SubscribeApplicationToEvent with json constructor is unexpected");
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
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
		// A null action throws NullPointerException here. An action that matches neither constant
		// does nothing and reports nothing.
		if (registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT")) {
			registerEvent();
		} else if (registrationAction.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")) {
			unregisterEvent();
		}
	}

	private void registerEvent() {
		String url = ApiConfig.baseUrl + "v1/subscriptions";

		JSONObject jsonBody = new JSONObject();

		// The identifier is generated only when none was given. For example, event "walk" at 12345
		// ms gives "walk_12345". It is kept in the field so that the success handler stores the
		// same identifier that was sent.
		if (subscriptionIdentifier == null) {
			subscriptionIdentifier = eventName + "_" + System.currentTimeMillis();
		}

		try {
			jsonBody.put("event_name", eventName);
			jsonBody.put("method", "push");
			jsonBody.put("identifier", subscriptionIdentifier);
		} catch (JSONException e) {
			// If the body cannot be built, status 1 is reported and no request is made.
			Log.e(TAG, "Failed to generate event subscription JSON");

			AuthUtils.reportSubscriptionStatus(applicationId, service, eventName, 1);

			return;
		}

		LorvivelRequest request = new LorvivelRequest(userSettings, Method.POST, url, jsonBody, token, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleSuccess(response);
			}

			public void handleSuccess(JSONObject response) {
				EventLogger.getInstance(service).logRequestResult(url, Method.POST, true);

				// The local row is written only after the server accepts the subscription. The
				// usage description and the last id are left null.
				EventSubscriberTable.getInstance().insertSubscriber(getContext(), eventName, applicationId, subscriptionIdentifier, null, null);
				// Success is reported together with the original registration action, so the
				// receiver can tell register from unregister.
				AuthUtils.reportSubscriptionSuccess(applicationId, eventName, service, registrationAction);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				EventLogger.getInstance(service).logRequestResult(url, Method.POST, false);
				AuthUtils.reportSubscriptionStatus(applicationId, service, eventName, 2);
			}
		});

		requestQueue.getQueue().add(request);
	}

	private void unregisterEvent() {
		String baseUrl = ApiConfig.baseUrl + "v1/subscriptions/";
		if (subscriptionIdentifier == null) {
			// With no identifier given, it is looked up locally by event name and application id.
			ArrayList<String> returnedIdentifiers = EventSubscriberTable.getInstance().getSubscriptionIdentifiers(getContext(), eventName, applicationId);
			// Exactly one match is required. With zero or several matches it cannot tell which
			// subscription to delete, so it reports status 9 and sends nothing.
			if (returnedIdentifiers == null || returnedIdentifiers.size() != 1) {
				Log.e(TAG, "Failed to query subscription identifier by event name: " + eventName + " and appId: " + applicationId);

				AuthUtils.reportSubscriptionStatus(applicationId, service, eventName, 9);
				return;
			}
			subscriptionIdentifier = returnedIdentifiers.get(0);
		}

		// The url is final so both anonymous listeners can capture it for logging.
		final String url = baseUrl + subscriptionIdentifier;

		LorvivelRequest request = new LorvivelRequest(userSettings, Method.DELETE, url, null, token, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleSuccess(response);
			}

			public void handleSuccess(JSONObject response) {
				EventLogger.getInstance(service).logRequestResult(url, Method.DELETE, true);

				// The row is deleted by identifier, and only after the server confirms the DELETE.
				// A failed request leaves the local row in place.
				EventSubscriberTable.getInstance().deleteSubscription(getContext(), subscriptionIdentifier);
				AuthUtils.reportSubscriptionSuccess(applicationId, eventName, service, registrationAction);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				EventLogger.getInstance(service).logRequestResult(url, Method.DELETE, false);
				AuthUtils.reportSubscriptionStatus(applicationId, service, eventName, 2);
			}
		});

		requestQueue.getQueue().add(request);
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	/**
	 * Starts LorvivelService with command code 50. No subscription identifier extra is set, so
	 * register generates one and unregister looks it up.
	 */
	public static void sendSubscribeIntent(Context context, String eventName, String registrationAction, String applicationId, String token) {
		Intent intent = new Intent(context, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 50);
		intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
		intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", registrationAction);
		intent.putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", applicationId);
		intent.putExtra("com.lorvivel.android.EXTRA_TOKEN", token);
		context.startService(intent);
	}
}
