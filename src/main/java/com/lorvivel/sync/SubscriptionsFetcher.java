package com.lorvivel.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.AppSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the subscriptions of a host app from the user's authorized applications on the server.
 * An app the user hasn't authorized fails with code 3.
 */
public class SubscriptionsFetcher {

    private final Context context;

    public SubscriptionsFetcher(Context context) {
        this.context = context;
    }

    public void fetchSubscriptions(final GetSubscriptionsRequestCallbacks.Stub callbacks, final String appUid) {
        AppRequests.send(context, 0, ApiConfig.baseUrl + "api/users/authorized_applications", null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                JSONObject app = AppRequests.findApp(reply, appUid);
                if (app == null) {
                    onFailure(3);
                    return;
                }
                ArrayList<AppSubscription> subscriptions = new ArrayList<>();
                JSONArray items = app.optJSONArray("subscriptions");
                for (int i = 0; items != null && i < items.length(); i++) {
                    subscriptions.add(new AppSubscription(appUid, items.getJSONObject(i)));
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
