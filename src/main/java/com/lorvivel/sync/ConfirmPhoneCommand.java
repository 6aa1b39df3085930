/*
 * Confirms a phone number by sending the code from the starting intent together with the
 * confirmation token, then hands the reply to the handlers inherited from the authentication
 * command. The parent constructor still builds credentials from the same intent, but execute sends
 * a confirmation request in place of the parent's authentication request.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.lorvivel.sdk.object.BaseResponseData;

public class ConfirmPhoneCommand extends AuthCommand {
	private ConfirmationRequest confirmationRequest;
	private String confirmationToken;

	public ConfirmPhoneCommand(Service service, Intent intent) {
		super(service, intent);
		// The code comes from the request-code extra; the second argument is the result of
		// NetworkUtils.isWeaveApp for this service.
		confirmationRequest = new ConfirmationRequest(intent.getStringExtra("com.lorvivel.android.EXTRA_REQUEST_CODE"), NetworkUtils.isWeaveApp(service));
		confirmationToken = intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
	}

	@Override
	public void execute() {
		// Unlike the parent, the request is started directly on the calling thread rather than
		// posted through a Handler.
		new ConfirmPhoneRequest(new AuthRequestParams(service, ApiConfig.baseUrl, Request.Method.POST, new AuthCallback() {
			@Override
			public void onResultSuccess(BaseResponseData data, Object cookie) {
				EventLogger.getInstance(service).logRequestResult("api/v1/users/%s/phone_confirmations", Request.Method.POST, true);
				// Because the inherited handler is used, a confirmation reply can store tokens or
				// request another login step, just like the first authentication.
				handleAuthResponse(data);
			}

			@Override
			public void onResultError(String error, Object cookie) {
				EventLogger.getInstance(service).logRequestResult("api/v1/users/%s/phone_confirmations", Request.Method.POST, true);
				handleAuthError(error);
			}
		}), confirmationRequest, confirmationToken).execute();
	}

}
