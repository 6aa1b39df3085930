package com.lorvivel.sync;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.networkproxy.data.response.CapabilitiesResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the SDK's server made for a host app. With no payload it reads the capabilities
 * the user's devices can have.
 */
public class AuthRequest {

    private final AuthRequestParams params;

    public AuthRequest(AuthRequestParams params) {
        this.params = params;
    }

    /**
     * Carries the app's access token when the app has one, else the session's.
     */
    public void execute() {
        AuthManager authManager = AuthManager.getInstance(params.context);
        String token = TextUtils.isEmpty(params.appUid) ? null : authManager.getAccessTokenForApp(params.appUid);
        LorvivelRequest request = new LorvivelRequest(authManager, params.method, params.url + "v1/capabilities?pageSize=100",
                null, token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    params.callback.onResultSuccess(CapabilitiesResponse.fromJson(response), null);
                } catch (JSONException e) {
                    params.callback.onResultError(e.getMessage(), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                params.callback.onResultError(String.valueOf(error), null);
            }
        });
        request.setShouldCache(false);
        RequestQueueManager.getInstance(params.context).getQueue().add(request);
    }
}
