package com.lorvivel.sync;

import android.content.Context;

/**
 * Where and how an AuthRequest goes: the server base, the Volley method, the callback and, for a
 * request made on behalf of a host app, that app's id, whose access token it carries.
 */
public class AuthRequestParams {

    final Context context;
    final String appUid;
    final String url;
    final int method;
    final AuthCallback callback;

    public AuthRequestParams(Context context, String url, int method, AuthCallback callback) {
        this(context, null, url, method, callback);
    }

    public AuthRequestParams(Context context, String appUid, String url, int method, AuthCallback callback) {
        this.context = context;
        this.appUid = appUid;
        this.url = url;
        this.method = method;
        this.callback = callback;
    }
}
