package com.lorvivel.sync;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.networkproxy.data.response.AuthResponse;
import com.lorvivel.networkproxy.data.response.CapabilitiesResponse;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the SDK's server made for a host app or for a sign-in. With no payload it reads the
 * capabilities the user's devices can have; with credentials it signs in by phone
 * (api/v1/authentications), with user info it registers the user (api/v1/users), with a push
 * request payload it asks for the push that completes an anonymous sign-in (the params' URL). The
 * sign-in answers are parsed into an AuthResponse.
 */
public class AuthRequest {

    /** A request body. */
    public interface Payload {
        JSONObject toJson() throws JSONException;
    }

    private final AuthRequestParams params;
    private final String path;
    private final Payload payload;
    private String tag;

    public AuthRequest(AuthRequestParams params) {
        this(params, "v1/capabilities?pageSize=100", null);
    }

    public AuthRequest(AuthRequestParams params, Credentials credentials) {
        this(params, "api/v1/authentications", credentials);
    }

    public AuthRequest(AuthRequestParams params, UserInfo user) {
        this(params, "api/v1/users", user);
    }

    public AuthRequest(AuthRequestParams params, PushRequestPayload payload) {
        this(params, "", payload);
    }

    protected AuthRequest(AuthRequestParams params, String path, Payload payload) {
        this.params = params;
        this.path = path;
        this.payload = payload;
    }

    /**
     * Sends it with this tag, by which the queue can cancel it.
     */
    public void enqueue(String tag) {
        this.tag = tag;
        execute();
    }

    /**
     * Carries the app's access token when the app has one, else the session's.
     */
    public void execute() {
        AuthManager authManager = AuthManager.getInstance(params.context);
        String token = TextUtils.isEmpty(params.appUid) ? null : authManager.getAccessTokenForApp(params.appUid);
        JSONObject body;
        try {
            body = payload == null ? null : payload.toJson();
        } catch (JSONException e) {
            params.callback.onResultError(e.getMessage(), null);
            return;
        }
        LorvivelRequest request = new LorvivelRequest(authManager, params.method, params.url + path,
                body, token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    BaseResponseData data = payload == null ? CapabilitiesResponse.fromJson(response) : AuthResponse.fromJson(response);
                    params.callback.onResultSuccess(data, null);
                } catch (JSONException e) {
                    params.callback.onResultError(e.getMessage(), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                params.callback.onResultError(errorText(error), null);
            }
        });
        request.setShouldCache(false);
        if (tag != null) {
            request.setTag(tag);
        }
        RequestQueueManager.getInstance(params.context).getQueue().add(request);
    }

    /**
     * The server's "error" text when it sent one, else the failure itself.
     */
    private static String errorText(VolleyError error) {
        try {
            return new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("error");
        } catch (Exception e) {
            return String.valueOf(error);
        }
    }
}
