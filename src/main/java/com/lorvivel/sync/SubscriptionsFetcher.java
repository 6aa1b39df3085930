/*
 * GETs the host app's subscriptions under its uid and turns each entry of the reply's "items"
 * array into an AppSubscription. It reports the list through the binder callbacks, or the error
 * code with an empty Bundle. A RemoteException from a callback is logged and not passed on.
 */
package com.lorvivel.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.volley.Request;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the event subscriptions the server holds for a host app (those SubscribeEventCommand
 * made), by the app's token.
 */
public class SubscriptionsFetcher {

    private final Context context;

    public SubscriptionsFetcher(Context context) {
        this.context = context;
    }

    public void fetchSubscriptions(final GetSubscriptionsRequestCallbacks.Stub callbacks, final String appUid) {
        AppRequests.send(context, Request.Method.GET, ApiConfig.baseUrl + "v1/subscriptions", null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                ArrayList<AppSubscription> subscriptions = new ArrayList<>();
                JSONArray items = reply.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // named by the field the subscribing request sent
                    JSONObject item = items.getJSONObject(i);
                    // put changes the item itself and returns it, so AppSubscription gets the same
                    // entry with "eventName" copied from "event_name". Without "event_name",
                    // optString gives null, and put with a null value removes "eventName" from the
                    // entry.
                    subscriptions.add(new AppSubscription(appUid, item.put("eventName", item.optString("event_name", null))));
                }
                try {
                    callbacks.onSuccess(subscriptions);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                try {
                    callbacks.onFailure(new Bundle(), errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
