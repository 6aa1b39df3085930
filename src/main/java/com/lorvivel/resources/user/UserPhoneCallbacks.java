package com.lorvivel.resources.user;

/**
 * The answer of a read from the server for a host app: the user's phone number, or an error code (1: the server
 * refused or could not be reached, 2: its answer could not be read).
 */
public interface UserPhoneCallbacks {
    void onSuccess(String phone);

    void onFailure(int errorCode);
}
