package com.lorvivel.android.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sync.AuthCallback;
import com.lorvivel.sync.EventLogger;

/**
 * Alarm side of the push-request retries, used below API 21. It only acts on the retry action
 * registered in schedulePushRequestAlarm.
 */
public class PushRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if ("action.alarm.retry_push_request".equals(action)) {
            String code = intent.getStringExtra("REQUEST_CODE");
            AuthenticationManager.getInstance().executePushRequest(context, code, new AuthCallback() {
                @Override
                public void onResultSuccess(BaseResponseData response, Object info) {
                    AuthenticationManager.getInstance().onStateChanged(AuthenticationState.AccessTokenRequested);
                    // A success re-arms the alarm, so retries keep going until cancelPushRequest
                    // runs. An error goes through onAuthenticationFailed, which cancels them.
                    AuthenticationManager.getInstance().schedulePushRequestAlarm(context);
                    EventLogger.getInstance(context).log("Info", "PushRequestReceiver:onReceive():sendPushRequest():onResultSuccess()");
                }

                @Override
                public void onResultError(String exception, Object info) {
                    AuthenticationManager.getInstance().onAuthenticationFailed(context);
                    EventLogger.getInstance(context).log("Info", "PushRequestReceiver:onReceive():sendPushRequest():onResultError() "+exception);
                }
            });
        }
    }
}
