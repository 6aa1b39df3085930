package com.lorvivel.android.authentication;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sync.ApiConfig;
import com.lorvivel.sync.AuthCallback;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.AuthRequest;
import com.lorvivel.sync.AuthRequestParams;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.LorvivelManager;
import com.lorvivel.sync.PushRequestPayload;
import com.lorvivel.sync.RequestQueueManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton for anonymous push authentication. It sends the push request and keeps retrying it
 * through a job or an alarm. It then parses the token push and reports each state change to one
 * listener on the main thread.
 */
public class AuthenticationManager implements AnonymousAuthenticationStateListener{

    private AuthRequest pushRequest;

    private String apiKey;

    private static AuthenticationManager instance;

    /**
     * True from the moment an auth push arrives until parsing it fails. While true,
     * onAuthenticationFailed ignores request errors.
     */
    private boolean pushAuthReceived = false;

    /**
     * Success is reported only after event definitions are done, not when the token push arrives.
     */
    private BroadcastReceiver eventDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")){
                onAuthenticationSuccess(context);
            }
        }
    };

    public static AuthenticationManager getInstance(){
        if (instance == null){
            instance = new AuthenticationManager();
        }
        return instance;
    }

    private AuthenticationManager(){
    }

    private Context registeredContext;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    private AuthenticationState state = AuthenticationState.NotAuthenticated;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String requestCode;
    private PushRequestAlarm pushRequestAlarm;
    private Context alarmContext;
    private PushRequestReceiver alarmReceiver;
    private IntentFilter alarmFilter;
    private AnonymousAuthenticationStateListener stateListener;
    private Runnable stateNotifier = new Runnable() {
        @Override
        public void run() {
            if (stateListener != null){
                stateListener.onStateChanged(state);
            }
        }
    };

    private JobScheduler jobScheduler;

    public void setStateListener(AnonymousAuthenticationStateListener listener){
        stateListener = listener;
    }

    public void clearStateListener(){
        stateListener = null;
    }

    /**
     * @return the current AnonymousAuthenticationState.
     */
    public AuthenticationState getState() {
        return state;
    }

    @Override
    public synchronized void onStateChanged(AuthenticationState state) {
        this.state = state;
        // The runnable reads state when it runs, not when posted. After quick successive changes
        // the listener may see the latest state more than once.
        handler.postAtFrontOfQueue(stateNotifier);
    }

    /**
     * Send push request for anonymous authentication and schedule its retries.
     *
     * @param context        Context
     * @param code        Request code
     */
    public void sendPushRequest(Context context, String code) {
        final Context appContext = context.getApplicationContext();
        // Retries are scheduled before the first attempt, so they exist even if this attempt is
        // lost; the code is stored first, so they carry it.
        requestCode = code;
        schedulePushRequest(appContext);
        executePushRequest(appContext, code, new AuthCallback() {
            @Override
            public void onResultSuccess(BaseResponseData response, Object info) {
                EventLogger.getInstance(appContext).log("Info", "AuthenticateManager:sendPushRequest():onResultSuccess()");
            }

            @Override
            public void onResultError(String exception, Object info) {
                onAuthenticationFailed(appContext);
                EventLogger.getInstance(appContext).log("Info", "AuthenticateManager:sendPushRequest():onResultError() "+exception);
            }
        });
    }

    /**
     * Every attempt resets pushAuthReceived and marks the state AccessTokenRequested, even when no
     * request could be enqueued. The stored code is what the job and alarm scheduling put into
     * their retries.
     */
    public void executePushRequest(Context context, String code, AuthCallback callback) {
        final Context appContext = context.getApplicationContext();
        requestCode = code;
        pushAuthReceived = false;
        if (appContext != null) {
            PushRequestPayload payload = new PushRequestPayload(code);
            AuthRequestParams params = new AuthRequestParams(appContext, ApiConfig.authUrl, 1, callback);
            pushRequest = new AuthRequest(params, payload);
            // This tag is what cancelPushRequest and PushRequestJobService.onStopJob use to drop
            // the request.
            pushRequest.enqueue("pushRequestTag");
        }
        onStateChanged(AuthenticationState.AccessTokenRequested);
    }

    /**
     * Parse authentication response within push, store the received tokens and wait
     * for the event definitions before reporting success.
     * @param context        Context
     * @param pushPayload        push payload
     */
    public void parseAuthPush (Context context, String pushPayload) {
        // Set before any check, so a request error arriving during parsing does not fail
        // authentication. Every early exit below clears it again.
        pushAuthReceived = true;
        // Once authentication has failed, a late push is ignored.
        if (AuthenticationState.FailedReceivingAccessToken.equals(getState())) {
            EventLogger.getInstance(context).log("Error", "AuthenticateManager:parseAuthPush() push request was failed before push received");
            pushAuthReceived = false;
            return;
        }
        final Context appContext = context.getApplicationContext();

        // Payloads of six characters or fewer are rejected before JSON parsing.
        if (TextUtils.isEmpty(pushPayload) || pushPayload.length() <= 6) {
            pushAuthReceived = false;
            EventLogger.getInstance(context).log("Error", "AuthenticateManager:parseAuthPush(): INVALID CONTENT: "+pushPayload);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(pushPayload);
            String content = jsonObject.optString("content");
            // The token blob is the "content" string with three characters cut from each end, then
            // reversed, then Base64 decoded as UTF-8 JSON. For example "abcXYZdef" becomes "XYZ",
            // then "ZYX".
            content = content.substring(3, content.length()-3);


            StringBuilder stringBuilder = new StringBuilder(content);
            content = stringBuilder.reverse().toString();

            byte[] data = Base64.decode(content, Base64.DEFAULT);

            String stringData = new String(data, "UTF-8");

            JSONObject authJson = new JSONObject(stringData);


            // getString throws JSONException when a key is missing. That is caught below and
            // leaves the state unchanged.
            String accessToken = authJson.getString("token");
            String sdkAccessToken = authJson.getString("sdkToken");
            AuthManager.getInstance(appContext).setSdkToken(sdkAccessToken);
            AuthManager.getInstance(appContext).saveAccessToken(apiKey,accessToken);

            IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");

            // Registered before onLogin, so the receiver is already in place for a done broadcast
            // that follows it.
            registerAppReceiver(appContext, eventDoneReceiver, intentFilter);
            registeredContext = appContext;

            LorvivelManager.getInstance().onLogin(appContext, apiKey);
        } catch (JSONException e) {
            pushAuthReceived = false;
            EventLogger.getInstance(appContext).log("Error", "AuthenticateManager:parseAuthPush():JSONException: "+e.getMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            pushAuthReceived = false;
            EventLogger.getInstance(appContext).log("Error", "AuthenticateManager:parseAuthPush():UnsupportedEncodingException: "+e.getMessage());
            e.printStackTrace();
        }
    }

    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts do not
        // reach it. Older releases lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void schedulePushRequest(Context context) {
        // JobScheduler exists only from API 21; earlier releases fall back to an alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            schedulePushRequestJob(context);
        } else {
            schedulePushRequestAlarm(context);
        }
    }

    /**
     * Cancel the pending push request and its scheduled retries.
     * @param context        Context
     */
    public void cancelPushRequest(Context context) {
        final Context appContext = context.getApplicationContext();
        // Drops any in-flight attempt, then the scheduled retries.
        RequestQueueManager.getInstance(appContext).getRequestQueue().cancelAll("pushRequestTag");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fetched lazily because no job may have been scheduled in this process.
            if (jobScheduler == null) {
                jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            }
            // Must match the job id used in schedulePushRequestJob.
            jobScheduler.cancel(123321);
            EventLogger.getInstance(appContext).log("Info", "AuthenticateManager:cancelPushRequest(): cancel job service");
        } else {
            if (alarmContext != null) {
                // Fields are nulled so the next schedulePushRequestAlarm creates and registers a
                // fresh alarm and receiver.
                alarmContext.unregisterReceiver(alarmReceiver);
                alarmContext = null;
            }
            if (pushRequestAlarm != null) {
                pushRequestAlarm.cancel();
                pushRequestAlarm = null;
            }
            EventLogger.getInstance(appContext).log("Info", "AuthenticateManager:cancelPushRequest(): cancel push request alarm");
        }
    }

    public void schedulePushRequestAlarm(Context context) {
        final Context appContext = context.getApplicationContext();
        // The alarm and its receiver are created and registered once; later calls only reschedule.
        if (pushRequestAlarm == null) {
            pushRequestAlarm = new PushRequestAlarm(appContext);
            alarmReceiver = new PushRequestReceiver();
            alarmFilter = new IntentFilter("action.alarm.retry_push_request");
            registerAppReceiver(appContext, alarmReceiver, alarmFilter);
        }
        alarmContext = appContext;
        pushRequestAlarm.schedule(appContext, requestCode);
        EventLogger.getInstance(appContext).log("Info", "AuthenticateManager:schedulePushRequestAlarm()");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void schedulePushRequestJob(Context context) {
        final Context appContext = context.getApplicationContext();
        jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with the same id replaces any pending retry job instead of adding another.
        JobInfo.Builder builder = new JobInfo.Builder(123321,
                new ComponentName(appContext, PushRequestJobService.class));
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString("REQUEST_TAG", "pushRequestTag");
        persistableBundle.putString("REQUEST_CODE", requestCode);
        builder.setExtras(persistableBundle);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The first retry runs no sooner than 180000 ms (3 minutes) after scheduling, and only
        // with a network. Exponential backoff then starts at 3 minutes and doubles: 3, 6, 12
        // minutes.
        builder.setMinimumLatency(180000L);
        builder.setBackoffCriteria(180000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        jobScheduler.schedule(builder.build());
        EventLogger.getInstance(appContext).log("Info", "AuthenticateManager:schedulePushRequestJob()");
    }

    /**
     * called when receive authentication success.
     * @param context        Context
     */
    public void onAuthenticationSuccess(Context context) {
        final Context appContext = context.getApplicationContext();
        // Retries are stopped before success is announced.
        cancelPushRequest(appContext);
        appContext.sendBroadcast(new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL").putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA",
                new AuthenticateData(apiKey, AuthManager.getInstance(appContext).getAccessTokenForApp(apiKey))));
        AuthManager.getInstance(appContext).setAuthTime(System.currentTimeMillis());
        onStateChanged(AuthenticationState.AuthenticatedAnonymously);
        // registeredContext is nulled after unregistering, so a second call does not unregister
        // again.
        if (registeredContext != null && eventDoneReceiver != null){
            registeredContext.unregisterReceiver(eventDoneReceiver);
            registeredContext = null;
        }
    }

    /**
     * called when authentication failed.
     * @param context        Context
     */
    public void onAuthenticationFailed(Context context) {
        // if server failed to handle push request, but push was already received, do not process as authentication failed.
        if (pushAuthReceived) {
            EventLogger.getInstance(context).log("Info", "AuthenticateManager:authenticationFailed()"+
                    "app authenticated, because Auth push was received before sendPushRequest() was failed by server error");
        } else {
            // Same cleanup as success, but the state becomes FailedReceivingAccessToken. That
            // state makes parseAuthPush drop any push arriving later.
            final Context appContext = context.getApplicationContext();
            cancelPushRequest(appContext);
            appContext.sendBroadcast(new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED"));
            onStateChanged(AuthenticationState.FailedReceivingAccessToken);
            if (registeredContext != null && eventDoneReceiver != null){
                registeredContext.unregisterReceiver(eventDoneReceiver);
                registeredContext = null;
            }
        }
    }
}
