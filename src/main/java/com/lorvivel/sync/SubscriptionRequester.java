package com.lorvivel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.object.SubscriptionRequest;

/**
 * Hands a host app's subscription request to the SDK as the request's action
 * (ACTION_REGISTER_EVENT / ACTION_UNREGISTER_EVENT, which LorvivelReceiver passes to
 * SubscribeEventCommand) and answers the callback from the subscription status that comes back
 * for the app and the event (0: done, else the failure code). The app is named by its package;
 * the request carries the session's token.
 */
public class SubscriptionRequester {

    private final Context context;

    public SubscriptionRequester(Context context) {
        this.context = context;
    }

    public void requestSubscription(final SubscriptionRequest request, final SubscriptionRequestCallbacks.Stub callbacks) throws RemoteException {
        final String appId = context.getPackageName();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!appId.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_APPLICATION_ID"))
                        || !request.eventName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME"))) {
                    return;
                }
                context.unregisterReceiver(this);
                int status = intent.getIntExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_STATUS", 2);
                try {
                    if (status == 0) {
                        callbacks.onSuccess(request.eventName, new Bundle(), request.description);
                    } else {
                        callbacks.onFailure(request.eventName, new Bundle(), status);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, new IntentFilter("com.lorvivel.android.ACTION_SUBSCRIPTION_STATUS"));
        context.sendBroadcast(new Intent(request.action).setPackage(context.getPackageName())
                .putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", request.eventName)
                .putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", appId));
    }
}
