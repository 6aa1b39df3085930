package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * Asks the server to drop a host app from the user's authorized applications, with the
 * permissions and subscriptions the user gave it.
 */
public class PermissionRevoker {

    private final Context context;

    public PermissionRevoker(Context context) {
        this.context = context;
    }

    public void revokePermissions(String appUid, final PermissionRevokeCallback callback) {
        AppRequests.send(context, Request.Method.DELETE, ApiConfig.baseUrl + "api/users/authorized_applications/" + appUid, null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) {
                callback.onResult(true);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onResult(false);
            }
        });
    }
}
