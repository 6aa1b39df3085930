package com.lorvivel.resources.authentication;

/**
 * Told each change of the anonymous sign-in's state, on the main thread.
 */
public interface AnonymousAuthenticationStateListener {
    void onStateChanged(AuthenticationState state);
}
