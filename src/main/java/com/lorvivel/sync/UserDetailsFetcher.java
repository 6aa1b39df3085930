/*
 * GETs the signed-in user's record under the host app's uid. It passes the reply's "user" object
 * to the callbacks, or the error code on failure.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.resources.user.UserDetailsCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user's details from the server, for a host app.
 */
public class UserDetailsFetcher {

    private final Context context;

    public UserDetailsFetcher(Context context) {
        this.context = context;
    }

    public void fetchUserDetails(String appUid, final UserDetailsCallbacks callbacks) {
        AppRequests.send(context, Request.Method.GET, ApiConfig.baseUrl + "api/users/me", null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                // getJSONObject throws when "user" is absent, so onSuccess is not called and the
                // exception leaves onAnswer.
                callbacks.onSuccess(reply.getJSONObject("user"));
            }

            @Override
            public void onFailure(int errorCode) {
                callbacks.onFailure(errorCode);
            }
        });
    }
}
