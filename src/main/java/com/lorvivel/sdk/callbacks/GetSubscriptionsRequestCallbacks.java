package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lorvivel.sdk.object.AppSubscription;

import java.util.List;

/**
 * The SDK service's answer to the list of an app's subscriptions, in the form of a binder callback. There is no
 * aidl step in the build: Stub is written by hand, for a callback that lives in the same process.
 */
public interface GetSubscriptionsRequestCallbacks extends IInterface {

    void onSuccess(List<AppSubscription> subscriptions) throws RemoteException;

    void onFailure(Bundle internalExtras, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements GetSubscriptionsRequestCallbacks {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
