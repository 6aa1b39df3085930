package com.lorvivel.sync;

import android.content.Context;
import android.content.Intent;

/**
 * Sign-in checks, the answers to an app's subscription requests, and what LorvivelReceiver hands
 * on.
 */
public class AuthUtils {

    /**
     * Signed in when the SDK holds a session (a token of a phone, anonymous or app sign-in).
     */
    public static boolean isLoggedIn(Context context) {
        return AuthManager.getInstance(context).getSession() != null;
    }

    /**
     * Whether the SDK collects for a signed-in user, so that the user's permission and sensor
     * states matter.
     */
    public static boolean isAuthorized(Context context) {
        return isLoggedIn(context);
    }

    /**
     * Answers the app that asked for a subscription, within this package: status 0 and the action
     * on success.
     */
    public static void reportSubscriptionSuccess(String applicationId, String eventName, Context context, String action) {
        context.sendBroadcast(subscriptionStatus(applicationId, context, eventName, 0)
                .putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ACTION", action));
    }

    /**
     * Status 1: the request could not be built, 2: the server refused it, 9: no single stored
     * subscription to remove.
     */
    public static void reportSubscriptionStatus(String applicationId, Context context, String eventName, int status) {
        context.sendBroadcast(subscriptionStatus(applicationId, context, eventName, status));
    }

    private static Intent subscriptionStatus(String applicationId, Context context, String eventName, int status) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_SUBSCRIPTION_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.lorvivel.android.EXTRA_APPLICATION_ID", applicationId);
        intent.putExtra("com.lorvivel.android.EXTRA_EVENT_NAME", eventName);
        intent.putExtra("com.lorvivel.android.EXTRA_SUBSCRIPTION_STATUS", status);
        return intent;
    }

    /**
     * ACTION_REGISTER_EVENT or ACTION_UNREGISTER_EVENT: the subscription is asked of the server.
     */
    public static void handleRegisterEvent(Context context, Intent intent) {
        SubscribeEventCommand.sendSubscribeIntent(context, intent.getStringExtra("com.lorvivel.android.EXTRA_EVENT_NAME"),
                intent.getAction(), intent.getStringExtra("com.lorvivel.android.EXTRA_APPLICATION_ID"),
                intent.getStringExtra("com.lorvivel.android.EXTRA_TOKEN"));
    }

    /**
     * Play services was updated, which drops its location and activity registrations: collection
     * is started again.
     */
    public static void handleGmsUpdate(Context context) {
        LorvivelManager.getInstance().startCoordinator(context);
    }

    /**
     * An app signed in to the SDK: the list of authorized apps, which the SDK's events go to, is
     * read again.
     */
    public static void handleSdkAuthenticated(Context context) {
        LorvivelManager.startCommand(context, 4);
    }

    /**
     * A notification's call action: dials the person's number (the intent's tel: data).
     */
    public static void handleCallPerson(Context context, Intent intent) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A notification's message action: writes to the person (the intent's smsto: data).
     */
    public static void handleMessagePerson(Context context, Intent intent) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A notification named a node this device doesn't hold yet: the nodes are read again.
     */
    public static void handleCreateNode(Context context, Intent intent) {
        LorvivelManager.startCommand(context, 3);
    }

    /**
     * A subscription request was answered or its card changed: the subscriptions are read again.
     */
    public static void handleNotificationAction(Context context, Intent intent, String action) {
        SyncSubscriptionsCommand.startSubscriptionSync(context);
    }
}
