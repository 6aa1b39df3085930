/*
 * Drives the sign-in through LorvivelService commands and a broadcast receiver registered for the
 * activity's lifetime. next() sends command 1 with the phone number until a confirmation token
 * arrives, then command 5 with the typed code, and the service answers by broadcast. A PHONE reply
 * makes the receiver resend command 1 with the token; CONFIRMATION stores the token and reveals
 * the code field. COMPLETE saves the token and finishes with success, and any other action
 * finishes with failure.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.LorvivelManager;
import com.lorvivel.sync.PhoneInputValidator;

/**
 * The SDK's sign-in by phone, opened by LorvivelApiClient.authenticate: it takes the phone number
 * (AuthCommand), sends it again with the identifying token the server asks for, takes the code the
 * user got (ConfirmPhoneCommand) and ends with SDK_AUTHENTICATE_SUCCESSFUL (carrying the
 * AuthenticateData) or SDK_AUTHENTICATE_FAILED, which the client's receiver reads.
 */
public class AppAuthenticationActivity extends Activity {

    /**
     * All actions and extras exchanged with the service and the client share this prefix.
     */
    private static final String PREFIX = "com.lorvivel.android.";

    private TextInputLayout phoneLayout;
    private EditText phoneView;
    private EditText codeView;
    private TextView statusView;
    private String appId;
    /**
     * Null until the server confirms that a code was sent; once it is set, next() switches from
     * sending the phone number to sending the code.
     */
    private String confirmationToken;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PREFIX + "ACTION_AUTHENTICATION_PHONE").equals(action)) {
                // Reads the number currently in the field, so an edit made between the first send
                // and this reply goes out with the token.
                startCommand(1, new Intent().putExtra(PREFIX + "EXTRA_PHONE_NUMBER", phoneView.getText().toString())
                        .putExtra(PREFIX + "EXTRA_PHONE_IDENTIFYING_TOKEN", intent.getStringExtra(PREFIX + "EXTRA_PHONE_IDENTIFYING_TOKEN")));
            } else if ((PREFIX + "ACTION_AUTHENTICATION_CONFIRMATION").equals(action)) {
                confirmationToken = intent.getStringExtra(PREFIX + "EXTRA_PHONE_CONFIRMATION_TOKEN");
                codeView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.lorvivel_sdk_auth_code_sent);
            } else if ((PREFIX + "ACTION_AUTHENTICATION_COMPLETE").equals(action)) {
                AuthManager authManager = AuthManager.getInstance(context);
                // The token the service holds after completion is stored both under appId and as
                // the user token before LorvivelManager is told of the login.
                authManager.saveAccessToken(appId, authManager.getToken());
                authManager.setUserToken(authManager.getToken());
                LorvivelManager.getInstance().onLogin(context, appId);
                finishWith(new Intent(PREFIX + "SDK_AUTHENTICATE_SUCCESSFUL")
                        .putExtra(PREFIX + "SDK_AUTHENTICATE_DATA", new AuthenticateData(appId, authManager.getToken())));
            } else {
                // The only other action in the filter is ACTION_AUTHENTICATION_FAILED; the
                // service's human-readable error is set on the status view, though the activity
                // finishes right after.
                statusView.setText(intent.getStringExtra(PREFIX + "EXTRA_HUMAN_ERROR"));
                finishWith(new Intent(PREFIX + "SDK_AUTHENTICATE_FAILED"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_activity_app_authentication);
        phoneLayout = (TextInputLayout) findViewById(R.id.lorvivel_sdk_auth_phone_layout);
        phoneView = (EditText) findViewById(R.id.lorvivel_sdk_auth_phone);
        codeView = (EditText) findViewById(R.id.lorvivel_sdk_auth_code);
        statusView = (TextView) findViewById(R.id.lorvivel_sdk_auth_status);
        appId = getIntent().getStringExtra(PREFIX + "EXTRA_APP_ID");
        // A number passed in by the caller only pre-fills the field; the user still has to press
        // next.
        if (getIntent().getStringExtra(PREFIX + "EXTRA_PHONE_NUMBER") != null) {
            phoneView.setText(getIntent().getStringExtra(PREFIX + "EXTRA_PHONE_NUMBER"));
        }
        findViewById(R.id.lorvivel_sdk_auth_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        IntentFilter filter = new IntentFilter(PREFIX + "ACTION_AUTHENTICATION_PHONE");
        filter.addAction(PREFIX + "ACTION_AUTHENTICATION_CONFIRMATION");
        filter.addAction(PREFIX + "ACTION_AUTHENTICATION_COMPLETE");
        filter.addAction(PREFIX + "ACTION_AUTHENTICATION_FAILED");
        // Registered in onCreate and unregistered in onDestroy, so replies that arrive while the
        // activity is stopped but not destroyed are still handled.
        registerReceiver(receiver, filter);
    }

    /**
     * Sends the phone number, or, once the server sent a code, the code.
     */
    private void next() {
        if (confirmationToken == null) {
            String phone = phoneView.getText().toString();
            // Nothing is sent when the validator rejects the number; the input layout is passed to
            // it together with the number.
            if (PhoneInputValidator.validatePhoneNumber(this, phoneLayout, phone)) {
                statusView.setText(R.string.lorvivel_sdk_auth_sending);
                startCommand(1, new Intent().putExtra(PREFIX + "EXTRA_PHONE_NUMBER", phone));
            }
        } else {
            startCommand(5, new Intent().putExtra(PREFIX + "EXTRA_REQUEST_CODE", codeView.getText().toString())
                    .putExtra(PREFIX + "EXTRA_PHONE_CONFIRMATION_TOKEN", confirmationToken));
        }
    }

    private void startCommand(int command, Intent intent) {
        // The command number travels as EXTRA_COMMAND on the intent built by the caller, which is
        // pointed at LorvivelService.
        startService(intent.setClass(this, LorvivelService.class).putExtra(PREFIX + "EXTRA_COMMAND", command));
    }

    private void finishWith(Intent result) {
        // The result is broadcast before finishing, so the client's receiver gets it even as the
        // activity closes.
        sendBroadcast(result);
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
