package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SDK service's answer to a subscription request, in the form of a binder callback. There is no
 * aidl step in the build: Stub is written by hand, for a callback that lives in the same process.
 */
public interface SubscriptionRequestCallbacks extends IInterface {

    void onSuccess(String eventName, Bundle internalExtras, String description) throws RemoteException;

    void onFailure(String eventName, Bundle internalExtras, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements SubscriptionRequestCallbacks {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
