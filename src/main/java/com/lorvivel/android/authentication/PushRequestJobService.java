package com.lorvivel.android.authentication;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sync.AuthCallback;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.RequestQueueManager;

/**
 * Job side of the push-request retries, used from API 21; on older releases PushRequestReceiver
 * and an alarm play this role.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PushRequestJobService extends JobService {

    private AuthenticationManager authManager = AuthenticationManager.getInstance();

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The code comes from the extras written by schedulePushRequestJob, and is resent
        // unchanged on every run.
        String code = (String) params.getExtras().get("REQUEST_CODE");
        authManager.executePushRequest(getApplicationContext(), code, new AuthCallback() {
            @Override
            public void onResultSuccess(BaseResponseData response, Object info) {
                // jobFinished(params, true) asks the scheduler to run the job again with backoff,
                // so retries go on until cancelPushRequest cancels the job.
                authManager.onStateChanged(AuthenticationState.AccessTokenRequested);
                jobFinished(params, true);
                EventLogger.getInstance(getApplicationContext()).log("Info", "PushRequestJobService:onStartJob():sendPushRequest():onResultSuccess()");
            }

            @Override
            public void onResultError(String exception, Object info) {
                authManager.onAuthenticationFailed(getApplicationContext());
                jobFinished(params, false);
                EventLogger.getInstance(getApplicationContext()).log("Info", "PushRequestJobService:onStartJob():sendPushRequest():onResultError() "+exception);
            }
        });

        // The request finishes asynchronously, so true keeps the job alive until jobFinished is
        // called in a callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks for a reschedule; queued requests carrying this tag are dropped
        // first.
        String requestTag = (String) params.getExtras().get("REQUEST_TAG");
        RequestQueueManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(requestTag);
        return true;
    }

}
