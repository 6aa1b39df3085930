package com.lorvivel.sync;

/**
 * Confirms the phone of a sign-in with the code the user got: POST
 * api/v1/users/{confirmation token}/phone_confirmations.
 */
public class ConfirmPhoneRequest extends AuthRequest {

    public ConfirmPhoneRequest(AuthRequestParams params, ConfirmationRequest request, String confirmationToken) {
        super(params, String.format("api/v1/users/%s/phone_confirmations", confirmationToken), request);
    }
}
