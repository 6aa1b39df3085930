package com.lorvivel.sync;

/**
 * An anonymous sign-in, posted to the params' URL (ApiConfig.ANONYMOUS_AUTH_URL); the answer holds
 * the user token and the push token.
 */
public class AnonymousAuthRequest extends AuthRequest {

    public AnonymousAuthRequest(AuthRequestParams params, AnonymousAuthParams body) {
        super(params, "", body);
    }
}
