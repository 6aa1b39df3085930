package com.lorvivel.sdk.service;

import android.os.Bundle;

/**
 * A host app's callback for subscribing to an event or removing a subscription, called on the
 * main thread. The error code is the SDK's subscription status (2: the server refused, 4: the
 * request could not be sent, 9: no single subscription to remove).
 */
public interface SubscriptionRequestCallbacks {
    void onSuccess(String eventName, Bundle internalExtras, String description);

    void onFailure(String eventName, Bundle internalExtras, int errorCode);
}
