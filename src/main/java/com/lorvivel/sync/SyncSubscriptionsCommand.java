/*
 * Downloads subscriptions in two passes, outgoing and then incoming, and saves them in the
 * subscriptions table. execute fetches direction "out" with clearing on. When that pass finishes,
 * whether it succeeded or failed, it fetches "in" without clearing, so the second pass adds to
 * whatever the first pass left. Each successful response is saved by a background task.
 * startSubscriptionSync starts the service with command number 40.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.SubscriptionsTable;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.service.LorvivelService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncSubscriptionsCommand extends Command {

	public SyncSubscriptionsCommand(Service service, JSONObject json) {
		super(service, json);
	}

	public SyncSubscriptionsCommand(Service service, Intent intent) {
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

	public void fetchSubscriptions(final String direction, final boolean clearExisting) {
		// The direction is appended as the query value without encoding; the calls in this class
		// pass only "out" or "in".
		final String url = DataApiConfig.baseUrl + "api/subscriptions?direction=" + direction;
		LorvivelRequest subscriptionsRequest = new LorvivelRequest(userSettings, Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response) {
				EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, true);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						return syncSubscriptions(voids);
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						onSyncFinished(aVoid);
					}

					protected Void syncSubscriptions(Void... voids) {
						try {
							SubscriptionsTable subscriptionsTable = SubscriptionsTable.getInstance();
							// Only the outgoing pass clears, and only once its response has
							// arrived; if that request fails, this sync never clears the table and
							// the incoming rows are added to the old ones.
							if (clearExisting) {
								subscriptionsTable.clearTable(getService());
							}

							JSONArray items = response.optJSONArray("items");
							if (items != null && items.length() != 0) {
								for (int i = 0; i < items.length(); ++i) {
									// A malformed item is skipped, and the remaining items are
									// still saved.
									try {
										Subscription subscription = Subscription.fromJson(items.getJSONObject(i));
										subscriptionsTable.saveSubscription(getService(), subscription);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

							}
						} catch (Exception exception) {
							// Any other failure ends saving for this pass, yet onPostExecute still
							// runs and starts the incoming pass.
							exception.printStackTrace();
						}
						return null;
					}

					protected void onSyncFinished(Void aVoid) {
						// Chaining only from "out" ends the sequence: the "in" pass never starts
						// another fetch.
						if (direction.equalsIgnoreCase("out")) {
							fetchSubscriptions("in", false);
						}
					}
				}.execute(new Void[0]);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				EventLogger.getInstance(service).logRequestResult(url, Request.Method.GET, false);
				// A failed outgoing request still moves on to the incoming pass, with clearing
				// off.
				if (direction.equalsIgnoreCase("out")) {
					fetchSubscriptions("in", false);
				}
			}
		});
		requestQueue.getQueue().add(subscriptionsRequest);
	}

	@Override
	public void execute() {
		fetchSubscriptions("out", true);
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

	public static void startSubscriptionSync(Context context) {
		Intent intent = new Intent(context, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 40);
		context.startService(intent);
	}
}
