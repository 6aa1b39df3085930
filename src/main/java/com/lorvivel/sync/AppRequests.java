package com.lorvivel.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the server requests that LorvivelApiClient's helpers make for a host app: each carries the
 * app's access token when it has one, else the session's. The answer comes on the main thread;
 * a refused or unreachable request fails with code 1, an answer that can't be read with code 2.
 */
final class AppRequests {

    interface Answer {
        void onAnswer(JSONObject reply) throws JSONException;

        void onFailure(int errorCode);
    }

    private AppRequests() {
    }

    static void send(final Context context, final int method, final String url, JSONObject body, String appUid, final Answer answer) {
        AuthManager authManager = AuthManager.getInstance(context);
        String token = TextUtils.isEmpty(appUid) ? null : authManager.getAccessTokenForApp(appUid);
        LorvivelRequest request = new LorvivelRequest(authManager, method, url, body, token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject reply) {
                EventLogger.getInstance(context).logRequestResult(url, method, true);
                try {
                    answer.onAnswer(reply);
                } catch (JSONException e) {
                    answer.onFailure(2);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventLogger.getInstance(context).logRequestResult(url, method, false);
                answer.onFailure(1);
            }
        });
        request.setRequiresAuth(true);
        request.setShouldCache(false);
        RequestQueueManager.getInstance(context).getQueue().add(request);
    }

    /**
     * The app's entry in the user's authorized applications, or null when the user hasn't
     * authorized it.
     */
    static JSONObject findApp(JSONObject reply, String appUid) throws JSONException {
        for (int i = 0; i < reply.getJSONArray("items").length(); i++) {
            JSONObject app = reply.getJSONArray("items").getJSONObject(i);
            if (app.optString("appId").equals(appUid)) {
                return app;
            }
        }
        return null;
    }
}
