package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;

/**
 * The result of a sign-in by phone.
 */
public interface AuthenticateCallback extends BaseAuthenticateCallBack {
    void onSuccess(AuthenticateData data);
}
