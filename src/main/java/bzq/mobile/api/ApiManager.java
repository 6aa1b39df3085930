/*
 * Creates the user on the backend and keeps the activation token the backend answers with.
 * getInstance lazily makes a single ApiManager, and its one RequestQueue carries the request.
 * createUserIfNeeded turns the TempUser into JSON with Gson and posts it. On a reply it stores the
 * token through LocalPreferences and only then calls onTokesSaved; any failure reaches onFail
 * instead.
 */
package bzq.mobile.api;

import bzq.mobile.Beans.TempUser;
import bzq.mobile.PWFApplication;
import bzq.mobile.common.GeneralConstants;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.utils.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's backend. Answers come on the main thread.
 */
public class ApiManager {
    private static ApiManager instance;
    private RequestQueue queue;

    public interface createUserIfNeededListener {
        void onTokesSaved();

        void onFail();
    }

    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /**
     * Creates the user on the backend unless it exists, and stores the Wi-Fi SDK activation token
     * that the backend returns for it under GeneralConstants.ACA_TOKEN.
     */
    public void createUserIfNeeded(TempUser user, final createUserIfNeededListener listener) {
        JSONObject body;
        try {
            // A user that can't be turned into a JSON object fails at once, on the caller's
            // thread, and no request is sent.
            body = new JSONObject(new Gson().toJson(user));
        } catch (JSONException e) {
            listener.onFail();
            return;
        }
        String url = System.getProperty("server.url", "https://api.example") + "/api/users/createUserIfNeeded";
        queue().add(new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString gives an empty string for a missing key, so a reply without a token
                // counts as a failure and nothing is stored.
                String token = response.optString(GeneralConstants.ACA_TOKEN);
                if (token.isEmpty()) {
                    listener.onFail();
                    return;
                }
                LocalPreferences.setParameter(PWFApplication.getContext(), GeneralConstants.ACA_TOKEN, token);
                listener.onTokesSaved();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("createUserIfNeeded", String.valueOf(error));
                listener.onFail();
            }
        }));
    }

    /**
     * Built once on the application context; synchronized so that two first calls on different
     * threads can't each build a queue.
     */
    private synchronized RequestQueue queue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(PWFApplication.getContext());
        }
        return queue;
    }
}
