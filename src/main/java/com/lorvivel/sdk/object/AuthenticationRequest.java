package com.lorvivel.sdk.object;

/**
 * A sign-in by phone: the screen to show and, optionally, the phone number to start with. The
 * client fills in the app's id and secret.
 */
public class AuthenticationRequest extends BaseAuthenticationRequest {

    private AuthenticationType type;
    private String phone;
    private String appId;
    private String appSecret;

    public AuthenticationRequest() {
    }

    public AuthenticationRequest(AuthenticationType type, String phone) {
        this.type = type;
        this.phone = phone;
    }

    public AuthenticationType getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
