package com.lorvivel.standalonesdk.util;

import android.content.Context;

import com.lorvivel.sdk.service.LorvivelApiClient;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.sync.ApiConfig;

/**
 * Which Lorvivel app the SDK defers to, and whether it is there and signed in for the client.
 */
public class SDKUtils {

    public static String getLorvivelPackage() {
        return ApiConfig.isStaging ? "com.lorvivel.weave.staging" : "com.lorvivel.weave";
    }

    /**
     * The Lorvivel app is installed and has authorized the client's app.
     */
    public static boolean isLorvivelInstalledAndLoggedIn(Context context, LorvivelApiClient client) {
        return Utils.isApplicationAuthorizedInLorvivel(context, client, getLorvivelPackage());
    }
}
