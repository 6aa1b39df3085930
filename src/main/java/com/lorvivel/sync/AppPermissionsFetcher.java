/*
 * Fetches the user's authorized applications and passes one app's named permissions to the
 * caller's callbacks. AppRequests sends the request with that app's token when it has one. It
 * turns a failed request into code 1 and an unreadable answer into code 2.
 */
package com.lorvivel.sync;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.Permission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the permissions the user gave a host app from the user's authorized applications on the
 * server. An app the user hasn't authorized fails with code 3.
 */
public class AppPermissionsFetcher {

    private final Context context;

    public AppPermissionsFetcher(Context context) {
        this.context = context;
    }

    public void fetchAppPermissions(final String appUid, final GetPermissionsRequestCallbacks callbacks) {
        // A GET with no body; AppRequests uses appUid to pick the app's access token.
        AppRequests.send(context, Request.Method.GET, ApiConfig.baseUrl + "api/users/authorized_applications", null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                JSONObject app = AppRequests.findApp(reply, appUid);
                if (app == null) {
                    onFailure(3);
                    return;
                }
                ArrayList<Permission> permissions = new ArrayList<>();
                JSONArray items = app.optJSONArray("permissions");
                // A missing "permissions" array gives onSuccess an empty list, and nameless
                // entries are skipped. AppRequests turns a JSONException here, such as from a
                // non-object entry, into code 2.
                for (int i = 0; items != null && i < items.length(); i++) {
                    Permission permission = Permission.fromJson(items.getJSONObject(i));
                    if (permission != null) {
                        permissions.add(permission);
                    }
                }
                callbacks.onSuccess(permissions);
            }

            @Override
            public void onFailure(int errorCode) {
                // Every failure, code 3 included, gets an empty Bundle.
                callbacks.onFailure(new Bundle(), errorCode);
            }
        });
    }
}
