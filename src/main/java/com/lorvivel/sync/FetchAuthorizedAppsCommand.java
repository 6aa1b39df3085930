/*
 * Downloads the user's authorized applications with a GET request and copies them into the local
 * database. On success, an AsyncTask does the database work off the main thread. It inserts each
 * valid app whose id is not stored yet into AuthorizedAppTable and each listed subscription into
 * EventSubscriberTable. After that it sends a broadcast with no extras, so receivers must read the
 * tables again. On failure, the url and method go to scheduleRetry. writeParams writes nothing, so
 * a copy rebuilt from JSON needs no parameters.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.AuthorizedAppTable;
import com.lorvivel.android.database.EventSubscriberTable;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAuthorizedAppsCommand extends Command {

	public FetchAuthorizedAppsCommand(Service service, JSONObject json) {
		super(service, json);
	}

	public FetchAuthorizedAppsCommand(Service service, Intent intent) {
		super(service, intent);
	}

	@Override
	public boolean isRetryable() {
		return true;
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
	}

	@Override
	public boolean isUrgent() {
		return false;
	}

	@Override
	public void execute() {
		// The url is built from DataApiConfig.baseUrl each time execute runs, so a changed base
		// url applies to later runs and retries.
		String url = DataApiConfig.baseUrl + "api/users/authorized_applications";

		LorvivelRequest request = new LorvivelRequest(userSettings, Method.GET, url, null, accessToken, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleSuccess(response);
			}

			public void handleSuccess(JSONObject response) {
				// The result is logged as a success before any parsing, so it is recorded even if
				// every item later fails to parse.
				EventLogger.getInstance(service).logRequestResult(url, Method.GET, true);
				// doInBackground finishes before onPostExecute runs. The broadcast therefore goes
				// out only after all inserts have been attempted.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return syncApps(params);
					}

					@Override
					protected void onPostExecute(Void result) {
						broadcastUpdate(result);
					}

					protected Void syncApps(Void... params) {
						try {
							AuthorizedAppTable authorizedAppsTable = AuthorizedAppTable.getInstance();
							JSONArray items = response.optJSONArray("items");

							// A missing or empty "items" array skips all inserts, but the update
							// broadcast is still sent.
							if (items != null && items.length() != 0) {
								for (int i = 0; i < items.length(); i++) {
									// The per-item try means a malformed item skips only the rest
									// of that item, and the loop moves on to the next index.
									try {
										JSONObject itemJson = items.getJSONObject(i);
										AuthorizedAppData authorizedApp = new AuthorizedAppData(itemJson);
										// Apps that are already stored are not updated. The
										// subscriptions below are read whether or not this app was
										// valid or newly inserted.
										if (authorizedApp.isValid() && authorizedAppsTable.getAppById(getContext(), authorizedApp.mAppId) == null) {
											authorizedAppsTable.insertApp(getContext(), authorizedApp);
										}

										JSONArray subscriptions = itemJson.optJSONArray("subscriptions");
										if (subscriptions != null) {
											for (int j = 0; j < subscriptions.length(); j++) {
												// optJSONObject returns null for an entry that is
												// not an object, and that value is passed as is to
												// the AppSubscription constructor.
												JSONObject subscriptionJson = subscriptions.optJSONObject(j);
												AppSubscription subscription = new AppSubscription(authorizedApp.mAppId, subscriptionJson);

												EventSubscriberTable.getInstance().insertSubscriber(getContext(), subscription.eventName, authorizedApp.mAppId,
														subscription.identifier, subscription.usageDescription, subscription.lorvivelId);
											}
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							// Any other exception, for example from a table call, ends the whole
							// loop. doInBackground still returns null, so the broadcast is still
							// sent.
							e.printStackTrace();
						}

						return null;
					}

					protected void broadcastUpdate(Void result) {
						Intent intent = new Intent("com.lorvivel.android.ACTION_AUTRIZED_APP_UPDATE");
						service.sendBroadcast(intent);
					}
				}.execute();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				scheduleRetry(url, Method.GET);
			}
		});

		// The request is only queued here. execute returns at once, and all later work happens in
		// the listeners.
		requestQueue.getQueue().add(request);
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}
}
