package com.lorvivel.standalonesdk.util;

import android.content.Context;

/**
 * The Builder of the standalone SDK's client.
 */
public class Builder extends com.lorvivel.sdk.util.Builder {

    public Builder(Context context) {
        super(context);
    }
}
