package com.lorvivel.sdk.object;

/**
 * What a host app asks of a sign-in.
 */
public class BaseAuthenticationRequest {

    /** Which screen the sign-in by phone shows; none set is the light one. */
    public enum AuthenticationType {
        LightAuthenticationUi,
        FullAuthenticationUi
    }
}
