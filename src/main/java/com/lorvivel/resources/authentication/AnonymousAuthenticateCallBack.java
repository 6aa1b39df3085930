package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;

/**
 * The result of an anonymous sign-in request; error 15: no instance id token, 16: the server
 * refused it.
 */
public interface AnonymousAuthenticateCallBack extends BaseAuthenticateCallBack {
    void onSuccess(AnonymousAuthenticateData data);
}
