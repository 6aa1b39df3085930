package com.lorvivel.resources.authentication;

/**
 * What an anonymous sign-in hands the host app: the user's token.
 */
public class AnonymousAuthenticateData {

    private final String userToken;

    public AnonymousAuthenticateData(String userToken) {
        this.userToken = userToken;
    }

    public String getUserToken() {
        return userToken;
    }
}
