package com.lorvivel.standalonesdk.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;
import com.lorvivel.android.authentication.AuthenticationManager;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.CapabilityTable;
import com.lorvivel.android.database.DeviceTable;
import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.android.database.LabelTable;
import com.lorvivel.android.database.NodeTable;
import com.lorvivel.android.object.DeviceLabel;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.dashboard.activity.AppAuthenticationActivity;
import com.lorvivel.dashboard.activity.AppAuthenticationLightActivity;
import com.lorvivel.dashboard.activity.EventSimulationActivity;
import com.lorvivel.networkproxy.data.response.AuthResponse;
import com.lorvivel.resources.authentication.AnonymousAuthenticateCallBack;
import com.lorvivel.resources.authentication.AnonymousAuthenticateData;
import com.lorvivel.resources.authentication.AnonymousAuthenticationStateListener;
import com.lorvivel.resources.authentication.AuthenticateCallback;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.place.AddPlaceCallback;
import com.lorvivel.resources.place.PlaceNode;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.resources.user.UserPhoneCallbacks;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.AuthenticationRequest;
import com.lorvivel.sdk.object.BaseAuthenticationRequest;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.sdk.object.SubscriptionRequest;
import com.lorvivel.sdk.service.GetSubscriptionsCallbacks;
import com.lorvivel.sdk.service.SubscriptionRequestCallbacks;
import com.lorvivel.sdk.util.Utils;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.Builder;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.sync.AnonymousAuthParams;
import com.lorvivel.sync.AnonymousAuthRequest;
import com.lorvivel.sync.ApiConfig;
import com.lorvivel.sync.AppPermissionsFetcher;
import com.lorvivel.sync.AuthCallback;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.AuthRequestParams;
import com.lorvivel.sync.AuthUtils;
import com.lorvivel.sync.DailySummaryFetcher;
import com.lorvivel.sync.DeviceCapabilitiesPickerRequest;
import com.lorvivel.sync.DeviceNamePickerRequest;
import com.lorvivel.sync.DevicePickerRequest;
import com.lorvivel.sync.DevicesFetcher;
import com.lorvivel.sync.Endpoints;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.FeedbackRequest;
import com.lorvivel.sync.PushRegistrar;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.LorvivelConfig;
import com.lorvivel.sync.LorvivelManager;
import com.lorvivel.sync.PermissionRevokeCallback;
import com.lorvivel.sync.PermissionRevoker;
import com.lorvivel.sync.PermissionStatusChecker;
import com.lorvivel.sync.PickerLauncher;
import com.lorvivel.sync.PlaceAdder;
import com.lorvivel.sync.PlacePickerRequest;
import com.lorvivel.sync.SituationFetcher;
import com.lorvivel.sync.SituationRequestParams;
import com.lorvivel.sync.SleepProfileFetcher;
import com.lorvivel.sync.SubscriptionRequester;
import com.lorvivel.sync.SubscriptionsFetcher;
import com.lorvivel.sync.UsageTracker;
import com.lorvivel.sync.UserDetailsFetcher;
import com.lorvivel.sync.UserPhoneFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvivelApiClient extends com.lorvivel.sdk.service.LorvivelApiClient {

    private AuthenticationManager mAuthManager;

    //region Constructor
    /**
     * Constructor for {@link LorvivelApiClient} class.
     *
     * @param builder A builder class containing all the parameters needed in order to create {@link LorvivelApiClient}.
     */
    public LorvivelApiClient(Builder builder) {
        super(builder);
        init();
    }

    /**
     * Initialize {@link LorvivelApiClient} fields.
     */
    private void init() {
        if (!Utils.isPackageInstalled(SDKUtils.getLorvivelPackage(), getContext())) {
            UsageTracker.getInstance().trackEvent(getContext());
            LorvivelConfig config = new LorvivelConfig();
            config.appName = LorvivelManager.getAppName(getContext());
            LorvivelManager.getInstance().init(getContext(), config);

        }
        mAuthManager = AuthenticationManager.getInstance();
    }

    /**
     * Disconnect from remote service.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        // Track disconnect
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());
    }

    /**
     * Indicates if the user is logged in to Lorvivel.
     *
     * @return {@code true} if the user is logged in, {@code false} else.
     */
    public boolean isLoggedIn() {
        // In case external Lorvivel is installed and logged in
        return SDKUtils.isLorvivelInstalledAndLoggedIn(getContext(), this) ||
                // or if internal Lorvivel token exists
                (!TextUtils.isEmpty(AuthManager.getInstance(getContext())
                        .getUserToken())
                        // and aren't using external Lorvivel
                        && !SDKUtils.isLorvivelInstalledAndLoggedIn(getContext(), this));
    }
    //endregion

    /**
     * Starts the authentication flow with the default request.
     * When it completes, {@link AuthenticateCallback} will be invoked to indicate the authentication result.
     *
     * @param callback {@link AuthenticateCallback} to be invoked once the result is set.
     */
    public boolean authenticate(AuthenticateCallback callback) {
        return authenticate((AuthenticationRequest) null, callback);
    }

    /**
     * Validates parameters and login state.
     *
     * @param callback Authentication callback instance.
     */
    private boolean validateAuthentication(BaseAuthenticateCallBack callback) {
        boolean isValid = false;
        if (TextUtils.isEmpty(getAppUid())) {
            Log.e(this.getClass().getSimpleName(),
                    "Lorvivel sdk - authenticationRequest " +
                            "is nullable or" +
                            " you haven't set an appUid (LorvivelApiClient.setAppUid(String appUid).\n" +
                            "Couldn't create authenticate request");
        } else if (isLoggedIn()) { // If logged in to Lorvivel, no need to authenticate.
            Log.w(this.getClass().getSimpleName(),
                    "Lorvivel sdk - don't need to authenticate, user is already logged in");
            mAuthManager.onStateChanged(AuthenticationState.Authenticated);
        } else if (callback == null) {
            Log.e(this.getClass().getSimpleName(), "Lorvivel sdk - AuthenticateCallback is null");
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Authenticates user with a pre created instance Id.
     * {@link AnonymousAuthenticateCallBack} will be invoked to indicate the authentication result when available.
     *
     * @param requestData out of the box authentication relevant data
     * @param callback    invoked with the result of the authentication call
     */
    public boolean authenticate(AnonymousAuthenticationRequest requestData,
                                final AnonymousAuthenticateCallBack callback) {
        boolean isSuccess = false;
        boolean isValid = validateAuthentication(callback);
        if (isValid) {
            final String instanceId = requestData.getInstanceIdToken();
            if (TextUtils.isEmpty(instanceId)) {
                callback.onFailure(15);
            } else {
                final String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                final String timeZone = TimeZone.getDefault().getID();

                final String appUid = getAppUid();
                final String appSecret = getAppSecret();

                LorvivelObject deviceNode = NetworkUtils.createDeviceNode(getContext());

                final AnonymousAuthParams params = new AnonymousAuthParams(timeZone, appUid, appSecret, instanceId, deviceId,
                        deviceId, deviceNode);

                new AnonymousAuthRequest(new AuthRequestParams(getContext(),
                        ApiConfig.ANONYMOUS_AUTH_URL,
                        1,
                        new AuthCallback() {
                            @Override
                            public void onResultSuccess(BaseResponseData responseData, Object cookie) {
                                EventLogger.getInstance(getContext())
                                        .logEvent("Info", "LorvivelApiClient:authenticate(anonymous):onResultSuccess()");
                                AuthResponse response = (AuthResponse) responseData;
                                String pushToken = response.getPushToken();
                                String userToken = response.getUserToken();
                                AuthManager.getInstance(getContext()).setUserToken(userToken);
                                AnonymousAuthenticateData authenticateData = new AnonymousAuthenticateData(userToken);
                                callback.onSuccess(authenticateData);
                                mAuthManager.setApiKey(appUid);
                                mAuthManager.sendPushRequest(getContext(), pushToken);
                            }

                            @Override
                            public void onResultError(String error, Object cookie) {
                                callback.onFailure(16);
                                Log.e("AUTHENTICATION", "Anonymous authentication " +
                                        "failed with error: " + error);
                                EventLogger.getInstance(getContext())
                                        .logEvent("Error", "LorvivelApiClient:authenticate(anonymous):" +
                                                "onResultError(): " + error);
                            }
                        }),
                        params).execute();
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    public void registerAuthStateListener(AnonymousAuthenticationStateListener listener) {
        mAuthManager.setStateListener(listener);
    }

    public void unregisterAuthStateListener() {
        mAuthManager.clearStateListener();
    }

    public AuthenticationState getAnonymousAuthenticationState() {
        return mAuthManager.getState();
    }

    /**
     * Starts the authentication flow.
     * When it completes, {@link AuthenticateCallback} will be invoked to indicate the authentication result.
     * NOTE : This method will not subscribe you automatically to events, in order to subscribe to an event please call {@link #subscribeToEvent(String, String, SubscriptionRequestCallbacks)}.
     *
     * @param authenticationRequest A {@link AuthenticationRequest} object which describes the requirements needed for this method call.
     * @param callback              {@link AuthenticateCallback} to be invoked once the authentication result is broadcast
     */
    public boolean authenticate(final AuthenticationRequest authenticationRequest, final AuthenticateCallback callback) {
        boolean isSuccess = false;
        boolean isValid = validateAuthentication(callback);
        if (isValid) {
            AuthenticationRequest request = null != authenticationRequest ? authenticationRequest : new AuthenticationRequest();
            request.setAppId(getAppUid());
            request.setAppSecret(getAppSecret());
            // Register to receive broadcast from Lorvivel (success/failure authentication)
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL".equals(intent.getAction())) {
                        Log.i(this.getClass().getSimpleName(), "Lorvivel authentication completed successfully");

                        AuthenticateData authenticateData = intent
                                .getParcelableExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA");
                        callback.onSuccess(authenticateData);

                    } else {
                        Log.i(this.getClass().getSimpleName(), "Lorvivel authentication failed to complete");
                        int error = intent.getIntExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA",
                                1);
                        callback.onFailure(error);
                    }
                    // After notifying the callback, we can unregister from Lorvivel broadcasts
                    context.unregisterReceiver(this);
                }
            };
            IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
            intentFilter.addAction("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
            // Register to broadcasts with the authentication result. Only the installed Lorvivel
            // app answers from another package; the other flows run in this app, so their
            // receiver is not exported.
            boolean installedAppAnswers = request.getType() != null
                    && request.getType() != BaseAuthenticationRequest.AuthenticationType.LightAuthenticationUi
                    && Utils.isPackageInstalled("com.lorvivel.weave", mContext);
            if (installedAppAnswers) {
                mContext.registerReceiver(receiver, intentFilter);
            } else {
                AuthenticationManager.registerAppReceiver(mContext, receiver, intentFilter);
            }

            //region Starting activity
            Intent authIntent;
            if (request.getType() == null ||
                    request.getType() == BaseAuthenticationRequest.AuthenticationType.LightAuthenticationUi) {
                authIntent = new Intent(getContext(), AppAuthenticationLightActivity.class);
            } else if (installedAppAnswers) {
                authIntent = new Intent();
                authIntent.setComponent(new ComponentName(SDKUtils.getLorvivelPackage(),
                        AppAuthenticationActivity.class.getName()));
            } else { // No Lorvivel app installed on the device. Shows internal Lorvivel authentication
                if (getContext() == null) {
                    Log.w(getClass().getSimpleName(),
                            "Can't authenticate with Lorvivel, context is null");
                    callback.onFailure(1);
                    return isSuccess;
                }

                authIntent = new Intent(getContext(), AppAuthenticationActivity.class);
                authIntent.putExtra("com.lorvivel.android.FROM_SDK", true);

                // Track the Sdk Internal Usage.
                UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                        "Sdk Internal Api Calls", getMethodName());

                // Track the Welcome Flow
                UsageTracker.getInstance().trackEvent(mContext, "Welcome Flow",
                        "SDK pre account flow", "User Initialized a Connection With Sdk");
            }

            authIntent.putExtra("com.lorvivel.android.EXTRA_APP_HASH_KEY", Utils.getHashKeyForApp(mContext, mContext.getPackageName(), ApiConfig.HASH_KEY_SALT));
            authIntent.putExtra("com.lorvivel.android.EXTRA_APP_ID", request.getAppId());
            authIntent.putExtra("com.lorvivel.android.EXTRA_APP_SECRET", request.getAppSecret());
            authIntent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", request.getPhone());
            authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The result arrives through the broadcasts registered above.
            mContext.startActivity(authIntent);

            //endregion

            isSuccess = true;
        }

        return isSuccess;
    }


    /**
     * Register the push api key to the mobile push server.
     *
     * @param apiKey push key
     */
    @Deprecated
    public void registerPushServerApiKey(Activity activity, String apiKey) {
        PushRegistrar pushRegistrar = new PushRegistrar();
        pushRegistrar.registerPushServerKey(activity, apiKey);
    }

    /**
     * Register the firebase token to the mobile push server.
     *
     * @param firebaseToken firebaseToken
     */
    public void registerFirebaseToken(Activity activity, String firebaseToken) {
        PushRegistrar pushRegistrar = new PushRegistrar();
        pushRegistrar.registerFirebaseToken(activity, firebaseToken);
    }

    /**
     * Forget the application's user by revoking the app's permissions.
     * If {@code callToDeleteAccount} is {@code true}, the user is first asked to approve in a dialog.
     *
     * @param activity     Activity used as a context to handle the dialog.
     * @param promptResult Receives a message with arg1 1 when permissions were revoked, 0 when the dialog was cancelled
     *                     or the server did not revoke them (the user then stays logged in).
     */
    public void forgetMe(final Activity activity, boolean callToDeleteAccount, final Handler.Callback promptResult) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        } else if (callToDeleteAccount && activity == null) {
            Log.e(this.getClass().getSimpleName(), "Activity can't be null");
            return;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        if (!callToDeleteAccount) {
            revokePermissions(promptResult);

        } else {
            // Create the 'YES/NO' dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle(mContext.getString(R.string.lorvivel_sdk_forget_me_title));
            builder.setMessage(mContext.getString(R.string.lorvivel_sdk_forget_me_text));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // Track click on the forget me option
                    UsageTracker.getInstance().trackEvent(mContext, "Disconnect App",
                            "Permissions Screen", "Tap on Disconnect App from Lorvivel");
                    revokePermissions(promptResult);
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.cancel();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (promptResult != null) {
                        Message message = new Message();
                        message.arg1 = 0;
                        promptResult.handleMessage(message);
                    }
                }
            });

            // Show dialog
            AlertDialog alert = builder.create();
            alert.show();
        }


    }

    /**
     * Get the list of the subscriptions that your application has subscribed to.
     *
     * @param callbacks A result indicating success or failure when retrieving the user's subscriptions.
     */
    public void getSubscriptions(final GetSubscriptionsCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }
        try {
            // Track the Sdk Internal Usage.
            UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                    "Sdk Internal Api Calls", getMethodName());

            SubscriptionsFetcher subscriptionsFetcher = new SubscriptionsFetcher(getContext());
            subscriptionsFetcher.fetchSubscriptions(createGetSubscriptionsCallbackStub(callbacks), getAppUid());
        } catch (Exception e) {
            e.printStackTrace();
            if (null != callbacks) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), 4);
                    }
                });

            }
        }
    }

    /**
     * Subscribe to an event. You can check {@link #shouldSubscribeToEvent(String)} beforehand.
     *
     * @param eventDefinitionId The {@link EventDefinition} name.
     * @param description       A short description of this subscription.
     * @param shouldBeNative    Ignored.
     * @param callbacks         A result indicating the operation's success or failure.
     * @deprecated use {@link #subscribeToEvent(String, String, SubscriptionRequestCallbacks)}
     */
    @Deprecated
    public void subscribeToEvent(String eventDefinitionId, String description, boolean shouldBeNative, final SubscriptionRequestCallbacks callbacks) {
        subscribeToEvent(eventDefinitionId, description, callbacks);
    }

    /**
     * Subscribe to an event. You can check {@link #shouldSubscribeToEvent(String)} beforehand.
     *
     * @param eventDefinitionId The {@link EventDefinition} name.
     * @param description       A short description of this subscription.
     * @param callbacks         A result indicating the operation's success or failure.
     */
    public void subscribeToEvent(String eventDefinitionId, String description, final SubscriptionRequestCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }
        subscribeAux(eventDefinitionId, description, callbacks, null, true);

    }


    /**
     * Subscribe to an event with a given provider. You can check {@link #shouldSubscribeToEvent(String)} beforehand.
     *
     * @param eventDefinitionId The {@link EventDefinition} name.
     * @param description       A short description of this subscription.
     * @param callbacks         A result indicating the operation's success or failure.
     */
    public void subscribeToEvent(String eventDefinitionId, String description,
                                 String provider,
                                 final SubscriptionRequestCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }
        subscribeAux(eventDefinitionId, description, callbacks, provider, true);

    }

    /**
     * Remove an existing subscription to an event.
     *
     * @param eventName      The event's name you'd like to remove from the subscription
     * @param description    A short description of this subscription.
     * @param shouldBeNative Ignored.
     * @param callbacks      A result indicating the operation's success or failure.
     */
    public void removeSubscription(String eventName, String description, boolean shouldBeNative, final SubscriptionRequestCallbacks callbacks) {
        removeSubscription(eventName, description, callbacks);
    }

    /**
     * Remove an existing subscription to an event.
     *
     * @param eventName   The event's name you'd like to remove from the subscription
     * @param description A short description of this subscription.
     * @param callbacks   A result indicating the operation's success or failure.
     */
    public void removeSubscription(String eventName, String description, final SubscriptionRequestCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return;
        }
        subscribeAux(eventName, description, callbacks, null, false);
    }


    /**
     * Check that an {@link EventDefinition} with this name is known.
     *
     * @param eventName The event's name you'd like to subscribe to.
     * @return {@code true} if the event name is known, {@code false} otherwise.
     */
    public boolean shouldSubscribeToEvent(String eventName) {
        boolean shouldSubscribeToEvent = false;
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " + getMethodName() + " can't be initiated.");
            return shouldSubscribeToEvent;
        }
        if (!TextUtils.isEmpty(eventName)) {
            EventDefinition eventDefinition = EventDefinitionTable.getInstance().getByName(mContext, eventName);
            if (null != eventDefinition) {
                shouldSubscribeToEvent = true;
            }
        }
        return shouldSubscribeToEvent;
    }

    /**
     * Retrieve the permissions of the application.
     *
     * @param callbacks callback to invoke on operation success or error.
     */
    public void getAppPermissions(final GetPermissionsRequestCallbacks callbacks) {
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "getAppPermissions");

        AppPermissionsFetcher appPermissionsFetcher = new AppPermissionsFetcher(getContext());
        appPermissionsFetcher.fetchAppPermissions(getAppUid(), callbacks);
    }

    /**
     * Get the status of the given permissions.
     *
     * @param permissionsList list of {@link Permission} you'd like to retrieve their status.
     * @return a list of {@link Permission} objects.
     */
    public ArrayList<Permission> getPermissionStatus(
            ArrayList<Permission> permissionsList) {
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "getPermissionStatus");
        PermissionStatusChecker permissionStatusChecker = new PermissionStatusChecker(getContext());
        return permissionStatusChecker.checkPermissionStatus(permissionsList);
    }

    /**
     * Has no effect.
     *
     * @param shouldLogToFIle ignored.
     */
    public void enableLogFile(boolean shouldLogToFIle) {
    }

    /**
     * Enable or disable automatic syncing of logs.
     *
     * @param shouldSyncLogs {@code true} to enable, {@code false} to disable.
     */
    @Deprecated
    public void enableAutomaticallySyncLogs(boolean shouldSyncLogs) {

        AuthManager.getInstance(mContext).setAutoSyncLogs(shouldSyncLogs);

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());
    }


    /**
     * Enable the Lorvivel service to show alerts for device handing state.
     *
     * @param shouldShowAlerts {@code true} to show the alerts, {@code false} to disable them.
     */
    public void enableLorvivelHandingStateAlertMessages(boolean shouldShowAlerts) {
        AuthManager.getInstance(mContext).setLorvivelHandingStateAlerts(shouldShowAlerts);

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());
    }

    /**
     * Enable the pedometer with high battery usage.
     *
     * @param shouldHighBatteryUsage {@code true} will enable high battery usage while {@code false} will disable it.
     */
    public void enablePedometerWithHighBatteryUsage(boolean shouldHighBatteryUsage) {
        AuthManager.getInstance(mContext).setPedometerHighBatteryUsage(shouldHighBatteryUsage);

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());
    }

    /**
     * Get the sdk version name.
     *
     * @return sdk version name.
     */
    public String getSdkVersion() {
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "getSdkVersion");

        return NetworkUtils.getSdkVersionName();
    }

    /**
     * Check if the user has missing data for an event.
     * If not logged in to Lorvivel service - {@code false} will always be returned.
     *
     * @param eventName Lorvivel event name.
     * @return {@code true} in case the event needs a place label none of the user's places has.
     */
    public boolean isMissingDataForEvent(String eventName) {
        boolean noData = false;
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return noData;
        }

        Log.i(getClass().getSimpleName(), "Checking missing labels for event " + eventName);
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "isMissingDataFromEvent");

        ArrayList<String> requiredLabels = getLabels(eventName);
        ArrayList<LorvivelObject> userPlace = NodeTable.getInstance(mContext).getNodesByType(mContext, "location");
        if (!requiredLabels.isEmpty()) {
            // Only the first label is checked
            String label = requiredLabels.get(0);
            for (LorvivelObject place : userPlace) {
                if (place.matchesLabel(label)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Get missing data from the user to complete the needed data for the event.
     * The {@link PickerCallback} will be invoked when the picker broadcasts its result.
     *
     * @param eventName Name of an {@link EventDefinition}.
     * @return {@code true} in case missing data exists.
     */
    public boolean getMissingDataForEvent(String eventName, PickerCallback resultCallback) {
        boolean deliverCallbackLater = false;
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "startMissingDataFlow");

        deliverCallbackLater = isMissingDataForEvent(eventName);
        if (deliverCallbackLater) {
            setBroadcastForPicker(resultCallback);
            ArrayList<String> labels = getLabels(eventName);
            for (int i = 0; i < labels.size(); i++) {
                PickerLauncher.getInstance().launchPicker(mContext, Consts.PickersSelection.Places.ordinal(), 2,
                        Consts.PickersCookie.NewPlace, true,
                        new PlacePickerRequest(getAppUid(), labels.get(i), eventName));
            }
        }

        return deliverCallbackLater;
    }

    /**
     * Get the user's place(s) by its label type (Home/Work/Custom..).
     *
     * @param labelType Lorvivel's label name
     * @return A list of user's places with the same label type, if not authenticated to Lorvivel service, null will be returned .
     */
    public ArrayList<PlaceNode> getUserPlaceByLabelType(String labelType) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return null;
        }

        ArrayList<PlaceNode> userPlaceNode = new ArrayList<>();
        ArrayList<LorvivelObject> userPlace = NodeTable.getInstance(mContext).getNodesByType(mContext, "location");
        for (LorvivelObject place : userPlace) {
            if (place.matchesLabel(labelType)) {
                userPlaceNode.add(new PlaceNode(place.name, place.longitude, place.latitude));
            }
        }

        return userPlaceNode;
    }

    /**
     * Get your user's known devices registered in Lorvivel.
     *
     * @param callback A {@link DevicesRequestCallback} to be invoked when known devices are retrieved
     * @return {@code true} if user is logged in to Lorvivel service, {@code false} else.
     */
    public boolean getKnownDevices(DevicesRequestCallback callback) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        DevicesFetcher devicesFetcher = new DevicesFetcher();
        devicesFetcher.fetchDevices(mContext, getAppUid(), callback);
        return true;
    }

    /**
     * Get all known capabilities registered in Lorvivel.
     *
     * @return A list of {@link Capability} and {@code null} if user isn't logged in to Lorvivel service.
     */
    public ArrayList<Capability> getKnownCapabilities() {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return null;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        return CapabilityTable.getInstance().getAllCapabilities(mContext);
    }

    /**
     * Check if one of the user's devices has a specific capability.
     *
     * @param capabilityName A capability you might be interested in
     * @return {@code true} if at least one device has the capability.
     */
    public boolean hasDeviceWithCapability(String capabilityName) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(capabilityName)) {
            Log.e(this.getClass().getSimpleName(), "capabilityName can't be empty");
            return false;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        ArrayList<LorvivelObject> userDevices = NodeTable.getInstance(mContext).getNodesByType(mContext, "device");
        for (int i = 0; i < userDevices.size(); i++) {
            LorvivelObject device = userDevices.get(i);
            // Find the device capabilities
            ArrayList<Capability> deviceCapabilities = DeviceTable.getInstance().getDeviceCapabilities(mContext, device.getName());
            // Validate that the device supports this capability event
            for (int j = 0; j < deviceCapabilities.size(); j++) {
                Capability deviceCapability = deviceCapabilities.get(j);
                if (capabilityName.equalsIgnoreCase(deviceCapability.getName())) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Asks Lorvivel service to prompt the user to add a device.
     * The provided callback is invoked when the picker broadcasts its result.
     *
     * @param callback A {@link PickerCallback} to be invoked once user completes its devices adding attempt
     * @return false if the user isn't logged in
     */
    public boolean addDevice(PickerCallback callback) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "addDevice");

        // Receive add device result
        setBroadcastForPicker(callback);
        PickerLauncher.getInstance().launchPicker(mContext, Consts.PickersSelection.Services.ordinal(), 2,
                Consts.PickersCookie.None, true,
                new DevicePickerRequest(getAppUid()));
        return true;
    }

    /**
     * Asks Lorvivel service to prompt the user to add a device with a certain set of capabilities.
     * The provided callback is invoked when the picker broadcasts its result.
     *
     * @param deviceCapabilities A list of the device's capabilities you'd like to add
     * @param callback           A {@link PickerCallback} to be invoked once user completes its devices adding attempt
     * @return true if the request was sent, false if the user isn't logged in or deviceCapabilities is empty.
     */
    public boolean addDevice(ArrayList<String> deviceCapabilities, PickerCallback callback) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }

        if (deviceCapabilities == null || deviceCapabilities.isEmpty()) {
            Log.e(this.getClass().getSimpleName(), "deviceCapabilities can't be empty.");
            return false;
        }

        Collections.sort(deviceCapabilities);
        String capabilitiesString = TextUtils.join(", ", deviceCapabilities);
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "addDeviceCapabilities"
                , capabilitiesString);

        // Receive add capabilities result
        setBroadcastForPicker(callback);
        PickerLauncher.getInstance().launchPicker(mContext, Consts.PickersSelection.Services.ordinal(), 2,
                Consts.PickersCookie.None, true,
                new DeviceCapabilitiesPickerRequest(getAppUid(), deviceCapabilities));
        return true;
    }

    /**
     * Asks Lorvivel service to prompt the user to add a specific device.
     * The provided callback is invoked when the picker broadcasts its result.
     *
     * @param deviceName Lorvivel service device name (you can get the full list of available device's names by {@link #getKnownDevices(DevicesRequestCallback)})
     * @param callback   A {@link PickerCallback} to be invoked once user completes its devices adding attempt
     * @return false if the user isn't logged in or the device isn't a known device, true otherwise.
     */
    public boolean addDevice(String deviceName, PickerCallback callback) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }

        if (TextUtils.isEmpty(deviceName)) {
            Log.e(this.getClass().getSimpleName(), "deviceName can't be empty.");
            return false;
        }

        if (DeviceTable.getInstance().getDeviceByName(mContext, deviceName) == null) {
            Log.e(this.getClass().getSimpleName(), deviceName + " isn't a known device, you can use getKnownDevices method in order to receive devices' list.");
            return false;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", "addDeviceSpecificDevice"
                , deviceName);

        Log.i(getClass().getSimpleName(), "Trying to add device : " + deviceName);

        // Receive add device result
        setBroadcastForPicker(callback);
        PickerLauncher.getInstance().launchPicker(mContext, Consts.PickersSelection.Services.ordinal(), 2,
                Consts.PickersCookie.None, true,
                new DeviceNamePickerRequest(getAppUid(), deviceName));
        return true;
    }

    /**
     * Add a place to a user's known places.
     *
     * @param label                   label to apply for this place.
     * @param latitude                place's latitude (0 together with longitude 0 uses the last known location).
     * @param longitude               place's longitude.
     * @param address                 place's address.
     * @param transitionName          name of a transition to associate this place with (can be {@code null}).
     * @param placeChangeEventsUpdate {@link AddPlaceCallback} that will be invoked with the result.
     * @return {@code false} in case an error occurred and the request to add place wasn't sent, {@code true} if the request was sent.
     */
    public boolean addPlace(String label, double latitude, double longitude, String address,
                            String transitionName, final AddPlaceCallback placeChangeEventsUpdate) {

        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated, will not add place.");
            return false;
        }

        String tempLabel = (label == null) ? null : label.toLowerCase();
        DeviceLabel deviceLabel = LabelTable.getInstance().getByValue(mContext, tempLabel);
        if (deviceLabel == null) {
            Log.e(this.getClass().getSimpleName(), "The label provided( " + label +
                    ") isn't a valid Lorvivel label. Check out : https://docs.example/api/labels ->  are you sure the label is in that list?");
            return false;
        }

        double lat;
        double lng;
        // If latitude and longitude are 0, get the user's last known location
        if (latitude == 0 && longitude == 0) {
            Location lastKnownLocation = getLastKnownLocation();
            if (lastKnownLocation == null) {
                Log.e(this.getClass().getSimpleName(), "latitude and longitude are " +
                        "both 0, so Lorvivel wants to look for your user's current location, " +
                        "but the last known location is not available");
                return false;
            }
            lat = lastKnownLocation.getLatitude();
            lng = lastKnownLocation.getLongitude();
        } else { // Use the received latitude and longitude
            lat = latitude;
            lng = longitude;
        }

        // Latitude needs at least 6 digits after decimal point and to be within [-90,90].
        if (!isValidCoordinate(lat) || lat > 90 || lat < -90) {
            Log.e(this.getClass().getSimpleName(), "Latitude should have at least 6 digits" +
                    " after decimal point, or between [-90,90]. Can't add this location. http://gis" +
                    ".stackexchange.com/a/8674");
            return false;
        }

        // Longitude needs at least 6 digits after decimal point and to be within [-180,180].
        if (!isValidCoordinate(lng) || lng > 180 || lng < -180) {
            Log.e(this.getClass().getSimpleName(), "Longitude should" +
                    " have at least 6 digits after decimal point, or between [-180,180]. Can't add this " +
                    "location. http://gis.stackexchange.com/a/8674");
            return false;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        String trimmedTransitionName = TextUtils.isEmpty(transitionName) ? transitionName : transitionName.trim();
        PlaceAdder.addPlace(mContext, deviceLabel, lat, lng, address, trimmedTransitionName,
                placeChangeEventsUpdate);
        return true;
    }

    /**
     * Get user's information.
     *
     * @param callbacks for various operation results regarding user's flow.
     */
    public void getUserDetails(final UserDetailsCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        UserDetailsFetcher userDetailsFetcher = new UserDetailsFetcher(getContext());
        userDetailsFetcher.fetchUserDetails(getAppUid(), callbacks);
    }


    /**
     * Get user's phone number.
     *
     * @param callbacks for handling result.
     */
    public void getUserPhone(UserPhoneCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        UserPhoneFetcher userPhoneFetcher = new UserPhoneFetcher(getContext());
        userPhoneFetcher.fetchUserPhone(getAppUid(), callbacks);
    }

    /**
     * Get user's situation.
     *
     * @param callbacks callbacks to be invoked once the Situation is retrieved.
     * @param timestamp Time in milliseconds to search for situation.
     */
    public void getUserSituation(final SituationCallbacks callbacks, long timestamp) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        }
        if (timestamp <= 0) {
            Log.e(this.getClass().getSimpleName(), "timestamp can't be < 0");
            return;
        }

        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        SituationRequestParams params = new SituationRequestParams(timestamp / 1000, true);
        SituationFetcher situationFetcher = new SituationFetcher(getContext());
        situationFetcher.fetchSituation(params, getAppUid(), callbacks);
    }

    /**
     * Retrieves a user access token for the requested application.
     *
     * @return token to the appUid's app, null if don't have one.
     */
    public String getUserAccessToken() {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return null;
        }
        return TextUtils.isEmpty(getAppUid()) ? null :
                AuthManager.getInstance(mContext).getAccessTokenForApp(getAppUid());
    }

    /**
     * Get Lorvivel's daily summary of a specific date.
     *
     * @param date The date in {@link System#currentTimeMillis()} time representation to get the report.
     * @param callbacks invoked with the result.
     */
    public void getDailySummary(long date, DailySummaryCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        }
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());
        DailySummaryFetcher dailySummaryFetcher = new DailySummaryFetcher(getContext());
        dailySummaryFetcher.fetchDailySummary(getAppUid(), date, callbacks);
    }

    /**
     * Get Lorvivel's sleep profile for a time range.
     *
     * @param from time from in {@link System#currentTimeMillis()} representation.
     * @param to time to in {@link System#currentTimeMillis()} representation.
     * @param callbacks invoked with the result.
     */
    public void getSleepProfile(long from, long to, SleepProfileCallbacks callbacks) {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        }
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());
        SleepProfileFetcher sleepProfileFetcher = new SleepProfileFetcher(getContext());

        sleepProfileFetcher.fetchSleepProfile(getAppUid(), from, to, callbacks);
    }

    /**
     * Opens the event simulation screen.
     *
     * @return {@code true} if the screen was started, {@code false} if the user isn't logged in.
     */
    public boolean simulateAnEvent() {
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return false;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        Intent simulationIntent = new Intent(mContext, EventSimulationActivity.class);
        simulationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(simulationIntent);
        return true;
    }

    /**
     * Sends feedback regarding an event.
     *
     * @param lorvivelId                     Lorvivel ID you have received in the event subscribed to.
     * @param sendPositiveFeedbackToEvent the feedback to send.
     */
    public void sendFeedbackOnEvent(String lorvivelId, boolean sendPositiveFeedbackToEvent) {
        if (TextUtils.isEmpty(lorvivelId)) {
            Log.e(this.getClass().getSimpleName(), "lorvivelId is empty," +
                    getMethodName() + " can't be initiated.");
            return;
        } else if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        AuthRequestParams params = new AuthRequestParams(mContext,
                Endpoints.EVENT_FEEDBACK, 1, new AuthCallback() {
            @Override
            public void onResultSuccess(BaseResponseData responseData, Object cookie) {
                EventLogger.getInstance(getContext()).logRequestResult("api/events/",
                        1, true);
            }

            @Override
            public void onResultError(String error, Object cookie) {
                EventLogger.getInstance(getContext()).logRequestResult("api/events/",
                        1, false);
                Log.e(this.getClass().getSimpleName(), "Failed to send feedback to an event. Reason" +
                        " : " + error);
            }
        });
        new FeedbackRequest(params, lorvivelId, sendPositiveFeedbackToEvent).execute();
    }

    /**
     * Sends feedback regarding an event.
     *
     * @param lorvivelId Lorvivel ID you have received in the event subscribed to.
     */
    public static void sendFeedbackOnEvent(final Context context, String lorvivelId) {
        if (context == null) {
            Log.e(LorvivelApiClient.class.getSimpleName(), "Context is null, " +
                    "sendFeedbackOnEvent can't be initiated.");
            return;
        } else if (TextUtils.isEmpty(lorvivelId)) {
            Log.e(context.getClass().getSimpleName(), "lorvivelId is empty," +
                    " sendFeedbackOnEvent can't be initiated.");
            return;
        } else if (!AuthUtils.isLoggedIn(context)) {
            Log.e(context.getClass().getSimpleName(), "User isn't logged in, " +
                    "sendFeedbackOnEvent can't be initiated.");
            return;
        }

        AuthRequestParams params = new AuthRequestParams(context,
                Endpoints.EVENT_FEEDBACK, 1, new AuthCallback() {
            @Override
            public void onResultSuccess(BaseResponseData responseData, Object cookie) {
                EventLogger.getInstance(context).logRequestResult("api/events/",
                        1, true);
            }

            @Override
            public void onResultError(String error, Object cookie) {
                EventLogger.getInstance(context).logRequestResult("api/events/",
                        1, false);
                Log.e(this.getClass().getSimpleName(), "Failed to send feedback to an event. Reason" +
                        " : " + error);
            }
        });
        new FeedbackRequest(params, lorvivelId).execute();
    }

    /**
     * Get all the known events that have place labels.
     *
     * @return the names of the location based events, sorted.
     */
    public ArrayList<String> getLocationBasedEvents() {
        ArrayList<String> locationBasedEvents = new ArrayList<>();
        if (!AuthUtils.isLoggedIn(mContext)) {
            Log.e(this.getClass().getSimpleName(), "User isn't logged in, " +
                    getMethodName() + " can't be initiated.");
            return locationBasedEvents;
        }
        // Track the Sdk Internal Usage.
        UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                "Sdk Internal Api Calls", getMethodName());

        ArrayList<EventDefinition> allEventDefinition = EventDefinitionTable.getInstance().getAll(mContext);
        for (int i = 0; i < allEventDefinition.size(); i++) {
            if (!getLabels(allEventDefinition.get(i).getName()).isEmpty()) {
                locationBasedEvents.add(allEventDefinition.get(i).getName());
            }
        }

        //sorting items in aplhabetical order
        Collections.sort(locationBasedEvents, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (TextUtils.isEmpty(lhs)) {
                    return 1;
                } else if (TextUtils.isEmpty(rhs)) {
                    return -1;
                }
                return lhs.compareTo(rhs);
            }
        });

        return locationBasedEvents;
    }

    private void revokePermissions(final Handler.Callback promptResult) {
        PermissionRevokeCallback permissionRevokeCallback = new PermissionRevokeCallback() {
            @Override
            public void onResult(boolean revoked) {
                if (revoked) {
                    LorvivelManager.getInstance().logout(getContext());
                }

                if (null != promptResult) {
                    Message message = new Message();
                    message.arg1 = revoked ? 1 : 0;
                    promptResult.handleMessage(message);
                }
            }
        };
        PermissionRevoker permissionRevoker = new PermissionRevoker(getContext());
        permissionRevoker.revokePermissions(getAppUid(), permissionRevokeCallback);
    }

    /**
     * Auxiliary method for handling subscription changes.
     */
    private void subscribeAux(final String eventDefinitionId, String description,
                              final SubscriptionRequestCallbacks callbacks, String provider, boolean isSubscribing) {
        if (!shouldSubscribeToEvent(eventDefinitionId)) {
            Log.w(this.getClass().getSimpleName(), "Event " + eventDefinitionId + " isn't a valid Lorvivel event, can't subscribe to this event.");
            return;
        }
        if (TextUtils.isEmpty(description)) {
            description = eventDefinitionId;
        }
        SubscriptionRequest request = new SubscriptionRequest
                .Builder(description, eventDefinitionId,
                isSubscribing ? "com.lorvivel.android.ACTION_REGISTER_EVENT" : "com.lorvivel.android.ACTION_UNREGISTER_EVENT",
                "Sample usage description for " + eventDefinitionId, "all", provider).build();
        try {
            // Track the Sdk Internal Usage.
            UsageTracker.getInstance().trackEvent(mContext, "Api Calls",
                    "Sdk Internal Api Calls", isSubscribing ? "subscribeToEvent" : "removeSubscription");

            SubscriptionRequester subscriptionRequester = new SubscriptionRequester(getContext());
            subscriptionRequester.requestSubscription(request, createRequestCallbackStub(callbacks));
        } catch (RemoteException e) {
            e.printStackTrace();
            if (null != callbacks) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(eventDefinitionId, new Bundle(), 4);
                    }
                });
            }
        }
    }


    /**
     * Generate the aidl callback stub to deliver results to client's callback instance.
     *
     * @param callbacks user's callbacks instance.
     * @return stub that delivers results to user's callbacks on the main thread.
     */
    private com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub createRequestCallbackStub(final SubscriptionRequestCallbacks callbacks) {
        return new com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks.Stub() {
            @Override
            public void onSuccess(final String eventUuid, final Bundle internalExtras, final String description) throws RemoteException {
                if (null != callbacks) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onSuccess(eventUuid, internalExtras, description);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final String eventUuid, final Bundle internalExtras, final int errorCode) throws RemoteException {
                if (null != callbacks) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onFailure(eventUuid, internalExtras, errorCode);
                        }
                    });
                }
            }
        };
    }

    /**
     * Generate the aidl callback stub to deliver results to client's callback instance.
     *
     * @param callbacks user's callbacks instance.
     * @return stub that delivers results to user's callbacks on the main thread.
     */
    private GetSubscriptionsRequestCallbacks.Stub createGetSubscriptionsCallbackStub(final GetSubscriptionsCallbacks callbacks) {
        return new GetSubscriptionsRequestCallbacks.Stub() {
            @Override
            public void onSuccess(final List<AppSubscription> subscriptions) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSuccess(subscriptions);
                    }
                });

            }

            @Override
            public void onFailure(Bundle internalExtras, final int errorCode) throws RemoteException {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onFailure(new Bundle(), errorCode);
                    }
                });

            }
        };
    }

    /**
     * Get event's labels discovered by its params.
     *
     * @param eventName event's name.
     */
    private ArrayList<String> getLabels(String eventName) {
        ArrayList<String> labels = new ArrayList<>();
        EventDefinition eventDefinition = EventDefinitionTable.getInstance().getByName(mContext, eventName);
        if (eventDefinition == null) {
            Log.e(this.getClass().getSimpleName(), "Event " + eventName + " isn't a lorvivel event.");
        } else {
            JSONObject params = eventDefinition.mPredefinedParams;
            if (params.length() == 0) {
                Log.i(this.getClass().getSimpleName(), "Event " + eventName + " has no labels, so nothing is missing");
            }

            Iterator<String> paramsKeys = params.keys();
            for (; paramsKeys.hasNext(); ) {
                JSONObject param = params.optJSONObject(paramsKeys.next());
                if (param.has("label")) {
                    try {
                        labels.add(param.getString("label"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return labels;
    }

    private String getMethodName() {
        try {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String methodName = ste[3].getMethodName();
            Log.i(this.getClass().getSimpleName(), "Method : " + methodName);
            return methodName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Set a broadcast to receive the result from the picker.
     */
    private void setBroadcastForPicker(final PickerCallback resultCallback) {
        // Receive events selection response broadcast
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultCallback.onResult(
                        intent.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT", true));
                // Unregister from inner receiver
                context.unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.lorvivel.android.ACTION_PICKERS");
        AuthenticationManager.registerAppReceiver(mContext, receiver, intentFilter);
    }

    private boolean isValidCoordinate(double coordinate) {
        // Test that the coordinate has at least 6 digits after decimal point
        return java.math.BigDecimal.valueOf(coordinate).scale() >= 6;
    }

    private Location getLastKnownLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(getClass().getSimpleName(), "latitude and longitude are " +
                    "both 0, so Lorvivel wants to look for your user's current location, but the " +
                    "location permissions are not granted, can't preform the method");
            return null;
        }
        Location bestLocation = null;
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = locationManager.getProviders(true);
        for (String provider : matchingProviders) {
            Location location = locationManager
                    .getLastKnownLocation(provider);
            if (location != null) {
                if (bestLocation == null
                        || location.getAccuracy() < bestLocation
                        .getAccuracy()) {
                    bestLocation = location;
                }
            }
        }
        return bestLocation;
    }
}
