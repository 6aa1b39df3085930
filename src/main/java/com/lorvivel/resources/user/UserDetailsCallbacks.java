package com.lorvivel.resources.user;

import org.json.JSONObject;

/**
 * The answer of a read from the server for a host app: the user's details, or an error code (1: the server
 * refused or could not be reached, 2: its answer could not be read).
 */
public interface UserDetailsCallbacks {
    void onSuccess(JSONObject user);

    void onFailure(int errorCode);
}
