package com.lorvivel.standalonesdk.util;

import android.content.Context;

import com.lorvivel.standalonesdk.service.LorvivelApiClient;

/**
 * The Builder of the standalone SDK's client.
 */
public class Builder extends com.lorvivel.sdk.util.Builder {

    public Builder(Context context) {
        super(context);
    }

    /** The standalone client, with everything the base client has. */
    @Override
    public LorvivelApiClient build() {
        return new LorvivelApiClient(this);
    }
}
