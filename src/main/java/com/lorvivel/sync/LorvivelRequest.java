package com.lorvivel.sync;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the SDK's server with a JSON body and a JSON answer. It carries the session token
 * from AuthManager (or the token it is given) as "Authorization: Bearer ...". The answer gets the
 * HTTP status as "status_code" unless the server put one in, which Command.isSuccessResponse reads.
 */
public class LorvivelRequest extends Request<JSONObject> {

    private final AuthManager authManager;
    private final JSONObject body;
    private final String accessToken;
    private final Response.Listener<JSONObject> listener;
    private boolean requiresAuth;
    private boolean urgent;
    private boolean debugRequest;

    public LorvivelRequest(AuthManager authManager, int method, String url, JSONObject body, String accessToken,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.authManager = authManager;
        this.body = body;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    public LorvivelRequest(AuthManager authManager, int method, String url, JSONObject body,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(authManager, method, url, body, null, listener, errorListener);
    }

    /**
     * retryCount: how often the command behind it already failed; each retry waits longer for the
     * answer.
     */
    public LorvivelRequest(AuthManager authManager, int method, String url, JSONObject body, int retryCount,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(authManager, method, url, body, null, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * (retryCount + 1), 0, 1f));
    }

    /**
     * A request that requires authentication fails at once when there is no token.
     */
    public void setRequiresAuth(boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    /**
     * Urgent requests go ahead of the others in the queue.
     */
    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    /**
     * A request that carries the SDK's own debug logs; its failure is not logged again.
     */
    public void setDebugRequest(boolean debugRequest) {
        this.debugRequest = debugRequest;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        String token = accessToken != null ? accessToken : authManager.getToken();
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        } else if (requiresAuth) {
            throw new AuthFailureError("not signed in");
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return body == null ? null : body.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public Priority getPriority() {
        return urgent ? Priority.IMMEDIATE : Priority.NORMAL;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!json.has("status_code")) {
                json.put("status_code", response.statusCode);
            }
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (!debugRequest) {
            EventLogger.getInstance(authManager.context).log("ApiRequest", getUrl() + " failed: "
                    + (error.networkResponse != null ? error.networkResponse.statusCode : String.valueOf(error)));
        }
        super.deliverError(error);
    }
}
