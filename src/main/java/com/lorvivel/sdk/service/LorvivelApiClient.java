/*
 * Binds to LorvivelService as soon as it is built and reports through ConnectionCallbacks when the
 * binder arrives or is lost. isConnected and getLorvivelServiceBinder both read the binder field
 * that the connection sets and clears, and disconnect unbinds and clears it. The app id and secret
 * are plain settable values and are not taken from the Builder.
 */
package com.lorvivel.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.sdk.util.Builder;
import com.lorvivel.sync.LorvivelServiceBinder;

/**
 * The client a host app builds (through a {@link Builder}): it binds to the SDK's
 * {@link LorvivelService} when built and holds the app's id and secret.
 */
public class LorvivelApiClient {

    protected final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private String mAppUid;
    private String mAppSecret;
    private LorvivelServiceBinder mBinder;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a binder of class LorvivelServiceBinder counts; any other leaves the client
            // unconnected, and onConnected is not called.
            mBinder = service instanceof LorvivelServiceBinder ? (LorvivelServiceBinder) service : null;
            if (mBinder != null && mConnectionCallbacks != null) {
                mConnectionCallbacks.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
            if (mConnectionCallbacks != null) {
                mConnectionCallbacks.onConnectionSuspended();
            }
        }
    };

    public LorvivelApiClient(Builder builder) {
        Context context = builder.getContext();
        // The application context is kept when there is one, and both bindService and
        // unbindService use it.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        // mBound records whether bindService accepted the binding. The binder itself arrives later
        // in onServiceConnected, so isConnected is false right after construction.
        mBound = mContext.bindService(new Intent(mContext, LorvivelService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds from the SDK's service.
     */
    public void disconnect() {
        // Unbinding only while mBound is set keeps a second disconnect from unbinding twice. No
        // ConnectionCallbacks method is called here.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mBinder = null;
    }

    public boolean isConnected() {
        return mBinder != null;
    }

    public LorvivelServiceBinder getLorvivelServiceBinder() {
        return mBinder;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppUid() {
        return mAppUid;
    }

    public void setAppUid(String appUid) {
        mAppUid = appUid;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    /**
     * Told when the client's connection to the SDK's service comes up or goes down.
     */
    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended();
    }
}
