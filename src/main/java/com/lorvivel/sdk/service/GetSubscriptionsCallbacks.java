package com.lorvivel.sdk.service;

import android.os.Bundle;

import com.lorvivel.sdk.object.AppSubscription;

import java.util.List;

/**
 * A host app's callback for LorvivelApiClient.getSubscriptions, called on the main thread.
 */
public interface GetSubscriptionsCallbacks {
    void onSuccess(List<AppSubscription> subscriptions);

    void onFailure(Bundle internalExtras, int errorCode);
}
