package com.lorvivel.resources.authentication;

/**
 * Where a sign-in stands: anonymous sign-in goes from NotAuthenticated through AccessTokenRequested
 * to AuthenticatedAnonymously, or to FailedReceivingAccessToken; Authenticated when the user was
 * already signed in.
 */
public enum AuthenticationState {
    NotAuthenticated,
    AccessTokenRequested,
    AuthenticatedAnonymously,
    FailedReceivingAccessToken,
    Authenticated
}
