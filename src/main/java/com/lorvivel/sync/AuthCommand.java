/*
 * Sends an authentication request built from phone credentials and turns the server's reply into
 * stored tokens or a broadcast for the next login step. The credentials come either from the
 * starting intent's extras or from a saved JSON form, and writeParams writes them back as phone
 * and identifyingToken. execute posts the request to a Handler. The success callback logs the
 * result and passes the response to handleAuthResponse, and the failure callback logs and passes
 * the error text to handleAuthError. Subclasses reuse both handlers for their own requests.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.LoginState;
import com.lorvivel.networkproxy.data.response.AuthResponse;
import com.lorvivel.sdk.object.BaseResponseData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCommand extends Command {
	/**
	 * Stays null when the intent carries neither a non-empty identifying token nor a non-empty
	 * phone number.
	 */
	private Credentials credentials;

	public AuthCommand(Service service, Intent intent) {
		super(service, intent);
		// A non-empty identifying token takes precedence, and the credentials then hold it
		// together with the phone number, which may be absent. Only when the token is null or
		// empty does a non-empty phone number alone build the credentials.
		if (!TextUtils.isEmpty(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"))) {
			credentials = new Credentials(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"), intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
		} else if (!TextUtils.isEmpty(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))) {
			credentials = new Credentials(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
		}
	}

	public AuthCommand(Service service, JSONObject json) {
		super(service, json);
		credentials = Credentials.fromJson(json);
	}

	@Override
	public void execute() {
		// A Handler created with no arguments binds to the calling thread's looper, so the request
		// is built and started on that thread's next message rather than inline.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				new AuthRequest(new AuthRequestParams(service, ApiConfig.baseUrl, Request.Method.POST, new AuthCallback() {
					@Override
					public void onResultSuccess(BaseResponseData data, Object cookie) {
						EventLogger.getInstance(service).logRequestResult("api/v1/authentications", Request.Method.POST, true);
						handleAuthResponse(data);
					}

					@Override
					public void onResultError(String error, Object cookie) {
						EventLogger.getInstance(service).logRequestResult("api/v1/authentications", Request.Method.POST, false);
						handleAuthError(error);
					}
				}), credentials).execute();
			}
		});
	}

	protected void handleAuthResponse(BaseResponseData baseresponsedata) {
		// The request is expected to deliver an AuthResponse; any other BaseResponseData type
		// throws ClassCastException here.
		AuthResponse authresponse = (AuthResponse) baseresponsedata;
		// Each of the three recognised login states has its own outcome; any other state stores
		// nothing and sends no broadcast.
		if (authresponse.loginState == LoginState.Normal) {
			String s = authresponse.dateString;
			SimpleDateFormat sdf;
			// A trailing "Z" (UTC) is removed from the string and dropped from the pattern, and the
			// time is parsed as UTC. Otherwise the Z pattern expects a numeric offset.
			if (s.endsWith("Z")) {
				s = s.substring(0, s.length() - 1);
				// Dropping the pattern's last character leaves a pattern that ends at the seconds
				// field, which matches the string once its trailing Z is cut off.
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ".substring(0, "yyyy-MM-dd'T'HH:mm:ssZ".length() - 1));
				sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			} else {
				// This pattern accepts a value with a numeric offset such as +0000; a value in
				// neither form fails to parse and leaves the stored expiry unchanged.
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			}
			Date date = null;
			try {
				date = sdf.parse(s);
			} catch (ParseException e) {
				// A parse failure is only printed, and the user id and tokens below are still
				// stored.
				e.printStackTrace();
			}
			// The expiry is stored in epoch milliseconds. An expiry that doesn't parse is not stored.
			if (date != null) {
				userSettings.setTokenExpiry(date.getTime());
			}
			// Stored whether or not the expiry parsed.
			userSettings.setUserId(authresponse.userId);
			userSettings.setAccessToken(authresponse.accessToken);
			userSettings.setRefreshToken(authresponse.refreshToken);
			userSettings.setSecretKey(authresponse.secretKey);
			Intent i = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE");
			// Unlike the other two broadcasts, this one has no package set, so it is not
			// restricted to this app.
			i.putExtra(Consts.extraType, "native");
			service.sendBroadcast(i);
		} else if (authresponse.loginState == LoginState.IdentifyPhone) {
			Intent i = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
			// Limiting the broadcast to the app's own package keeps the identifying token from
			// reaching receivers in other apps.
			i.setPackage(service.getPackageName());
			i.putExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", authresponse.phoneIdentifyingToken);
			service.sendBroadcast(i);

		} else if (authresponse.loginState == LoginState.PhoneConfirmation) {
			Intent i = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
			i.setPackage(service.getPackageName());
			i.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", authresponse.phoneConfirmationToken);
			service.sendBroadcast(i);
		}
	}

	protected void handleAuthError(String error) {
		Intent intent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
		// The error extra is left out for null or empty text, so receivers must handle its
		// absence.
		if (!TextUtils.isEmpty(error)) {
			intent.putExtra("com.lorvivel.android.EXTRA_HUMAN_ERROR", error);
		}
		service.sendBroadcast(intent);
	}

	@Override
	public boolean isRetryable() {
		return true;
	}

	@Override
	public boolean isUrgent() {
		return false;
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
		// Depends on credentials having been built by one of the constructors.
		json.put("phone", credentials.getPhone());
		json.put("identifyingToken", credentials.getIdentifyingToken());
	}

}
