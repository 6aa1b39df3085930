/*
 * Fetches the same user record as UserDetailsFetcher but hands only the "phone" string from the
 * "user" object to the callbacks, or the error code on failure.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.Request;
import com.lorvivel.resources.user.UserPhoneCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user's phone number from the user's details on the server, for a host app.
 */
public class UserPhoneFetcher {

    private final Context context;

    public UserPhoneFetcher(Context context) {
        this.context = context;
    }

    public void fetchUserPhone(String appUid, final UserPhoneCallbacks callbacks) {
        AppRequests.send(context, Request.Method.GET, ApiConfig.baseUrl + "api/users/me", null, appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) throws JSONException {
                // A missing "user" object or a missing "phone" key makes this line throw, so
                // onSuccess is skipped.
                callbacks.onSuccess(reply.getJSONObject("user").getString("phone"));
            }

            @Override
            public void onFailure(int errorCode) {
                callbacks.onFailure(errorCode);
            }
        });
    }
}
