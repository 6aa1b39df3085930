package com.lorvivel.sdk.util;

import android.content.Context;

import com.lorvivel.sdk.service.LorvivelApiClient;

/**
 * The Builder object builds the client.
 *
 */
public class Builder {
    private Context mContext;
    /**
     * Public and never set by this class; it stays null unless assigned directly before build().
     */
    public LorvivelApiClient.ConnectionCallbacks mConnectionCallbacks;

    /**
     * @param context The Context the client is built with.
     */
    public Builder(Context context) {
        mContext = context;
    }

    /**
     * Builds a {@link LorvivelApiClient} matching the current configuration of this
     * Builder.
     *
     * @return A {@link LorvivelApiClient} matching the configuration of this
     * Builder
     */
    public LorvivelApiClient build() {
        // Each call creates a new client from this Builder, so two calls give two distinct
        // clients.
        return new LorvivelApiClient(this);
    }

    /**
     * @return The Context given to this Builder
     */
    public Context getContext() {
        return mContext;
    }
}
