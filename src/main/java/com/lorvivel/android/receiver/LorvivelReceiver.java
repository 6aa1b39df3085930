/*
 * Central receiver for the SDK's login, package, sync, push, notification and doze broadcasts. It
 * first stores credentials that arrive with an authentication-complete broadcast addressed to this
 * package. Every later branch runs only when the user is logged in. The action then picks exactly
 * one handler in a first-match if/else chain, and most handlers hand the intent to AuthUtils,
 * SyncHelper, NetworkUtils or LorvivelManager.
 */
package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.database.DeviceStateTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.AuthUtils;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.LorvivelManager;
import com.lorvivel.sync.PushRegistrationCommand;

public class LorvivelReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

        // Credentials are saved only when the authorized-app extra equals this app's own package
        // name. This save happens before the login check below, so this broadcast can make that
        // check pass.
        if (intent.getAction().equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP") &&
                context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))) {

            AuthManager.getInstance(context).saveAuthentication(intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"), intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN"));
            AuthManager.getInstance(context).setSdkToken(intent.getStringExtra("com.lorvivel.android.EXTRA_SDK_TOKEN"));
        }

        if (!AuthUtils.isLoggedIn(context)) {
            return;
        }

        String action = intent.getAction();
        // Four triggers share the login setup: authentication by the app, plain
        // authentication-complete when isWeaveApp holds, boot completed, and this package being
        // replaced.
        if (action.equals("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP")||
                (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE") && NetworkUtils.isWeaveApp(context)) ||
                    action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)  || action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            LorvivelManager.getInstance().onLogin(context, intent.getStringExtra("com.lorvivel.android.EXTRA_APP_ID"));
            if(action.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)){
                Intent lorvivelServiceIntent = new Intent(context, LorvivelService.class);
                // Only after this package is replaced, LorvivelService is started with command
                // code 56 in its command extra.
                lorvivelServiceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
                context.startService(lorvivelServiceIntent);
            }
            // Records the current custom step-detection setting as device state after every login
            // trigger.
            DeviceStateTable.getInstance().insertState(context, "canUseCustomPedometer", "" + AuthManager.getInstance(context).isCustomStepDetectionEnabled(), Consts.Source.onChange.name());
        }
        else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
            // An uninstall that is part of an update carries EXTRA_REPLACING=true and does not
            // start coordination.
            if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                LorvivelCoordinator.startCoordination(context);
            }

        }
        else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_USER_LOGGED_OUT")) {
            // Only a logout coming from another app triggers coordination
            if(!context.getPackageName().equals(intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP"))){
                LorvivelCoordinator.startCoordination(context);
            }
        }
        else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
            // PACKAGE_REPLACED fires for any package; only a data URI containing the Google Play
            // services package name leads to the GMS update handling.
            String packageData = intent.getDataString();
            if(packageData != null && packageData.contains("com.google.android.gms")){
                AuthUtils.handleGmsUpdate(context);
            }
        }
        else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED")) {
            LorvivelManager.getInstance().startCoordinator(context);
        }
        else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED")) {
            SyncHelper.requestSync(context, true, true, NetworkUtils.getSyncSource(intent));
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_REGISTER_EVENT") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_UNREGISTER_EVENT")){
            AuthUtils.handleRegisterEvent(context, intent);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED")){
            String registrationId = intent.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
            String packageName = intent.getStringExtra("com.lorvivel.android.AUTHORIZED_APP");
            // The registration id and the target package both come from the broadcast extras.
            PushRegistrationCommand.startPushRegistration(context, packageName, registrationId);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_CALL_PERSON_FROM_NOTIFICATION_ACTION")){
            AuthUtils.handleCallPerson(context, intent);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_MESSAGE_PERSON_FROM_NOTIFICATION_ACTION")){
            AuthUtils.handleMessagePerson(context, intent);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE")){
            LorvivelManager.getInstance().refreshPlaceClustersIfNeeded(context);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_CREATE_NODE_ON_NOTIFICATION_RECEIVED")){
            AuthUtils.handleCreateNode(context, intent);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_WAITING") || action.equalsIgnoreCase("com.lorvivel.android.ACTION_REMOVE_NOTIFICATION_REQUEST") ||
                            action.equalsIgnoreCase("com.lorvivel.android.ACTION_UPDATE_CARD_ON_NEW_NOTIFICATION")){
            AuthUtils.handleNotificationAction(context, intent, action);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_FROM_DOZE")){
            NetworkUtils.scheduleDozeEvent(context);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL")){
            AuthUtils.handleSdkAuthenticated(context);
        }
        else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION")){
            // Post-authentication raw-data sync passes false as the second flag, unlike the
            // data-sync-required branch, which passes true for both flags.
            SyncHelper.requestSync(context, true, false, Consts.SyncSource.Authentication);
        }
    }
}
