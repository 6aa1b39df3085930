package com.lorvivel.networkproxy.data.response;

import com.lorvivel.android.object.LoginState;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * The server's answer to a sign-in: by phone, where it stands (login_state) with the token of the
 * next step or, when done, the session (access, refresh and secret tokens, user id, expiry as
 * ISO-8601 text); anonymous, the user token and the push token.
 */
public class AuthResponse extends BaseResponseData {

    public LoginState loginState;
    public String dateString;
    public String userId;
    public String accessToken;
    public String refreshToken;
    public String secretKey;
    public String phoneIdentifyingToken;
    public String phoneConfirmationToken;
    private String pushToken;
    private String userToken;

    public static AuthResponse fromJson(JSONObject json) {
        AuthResponse response = new AuthResponse();
        String state = json.optString("login_state", null);
        if ("normal".equals(state)) {
            response.loginState = LoginState.Normal;
        } else if ("identify_phone".equals(state)) {
            response.loginState = LoginState.IdentifyPhone;
        } else if ("phone_confirmation".equals(state)) {
            response.loginState = LoginState.PhoneConfirmation;
        }
        response.dateString = json.optString("expires_at", null);
        response.userId = json.optString("user_id", null);
        response.accessToken = json.optString("access_token", null);
        response.refreshToken = json.optString("refresh_token", null);
        response.secretKey = json.optString("secret_key", null);
        response.phoneIdentifyingToken = json.optString("phone_identifying_token", null);
        response.phoneConfirmationToken = json.optString("phone_confirmation_token", null);
        response.pushToken = json.optString("push_token", null);
        response.userToken = json.optString("user_token", null);
        return response;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getUserToken() {
        return userToken;
    }
}
