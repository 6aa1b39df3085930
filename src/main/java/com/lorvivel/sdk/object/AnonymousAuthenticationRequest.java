package com.lorvivel.sdk.object;

/**
 * An anonymous sign-in: the device's push instance id token, to which the server sends the push
 * that completes it.
 */
public class AnonymousAuthenticationRequest extends BaseAuthenticationRequest {

    private final String instanceIdToken;

    public AnonymousAuthenticationRequest(String instanceIdToken) {
        this.instanceIdToken = instanceIdToken;
    }

    public String getInstanceIdToken() {
        return instanceIdToken;
    }
}
