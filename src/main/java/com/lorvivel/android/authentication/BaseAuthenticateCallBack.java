package com.lorvivel.android.authentication;

/**
 * What every sign-in callback is told when the sign-in fails: an error code.
 */
public interface BaseAuthenticateCallBack {
    void onFailure(int error);
}
