/*
 * Keeps a single Volley RequestQueue for the process, created on the first getInstance call.
 * getQueue is just another name for getRequestQueue.
 */
package com.lorvivel.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley request queue.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;

    private final RequestQueue requestQueue;

    private RequestQueueManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            // Using the application context means the singleton keeps no reference to a
            // short-lived caller.
            instance = new RequestQueueManager(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public RequestQueue getQueue() {
        return getRequestQueue();
    }
}
