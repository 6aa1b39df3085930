package com.lorvivel.sync;

import android.content.Context;

/**
 * The SDK's controller. For now only what the database tables read: the configuration and the host
 * app's name.
 */
public class LorvivelManager {

    private static LorvivelManager instance;

    private LorvivelConfig config = new LorvivelConfig();

    public static synchronized LorvivelManager getInstance() {
        if (instance == null) {
            instance = new LorvivelManager();
        }
        return instance;
    }

    public LorvivelConfig getConfig() {
        return config;
    }

    public static String getAppName(Context context) {
        return NetworkUtils.getAppName(context);
    }
}
