/*
 * Builds and posts the app's status-bar notifications for connection state, general info, a
 * location reminder and an app update, and cancels them by ID. The posting methods fill a builder
 * through setNotification with the shared title, the text, a tap intent and a version-dependent
 * icon. They then post it under a fixed ID, so a later post with the same ID replaces the earlier
 * one. The info and update notifications remove themselves 15 seconds after posting through a
 * Handler timer. The connection path instead clears everything when the network kind is private.
 */
package bzq.mobile.Beans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import bzq.mobile.R;
import bzq.mobile.activity.HippoMainActivity;
import bzq.mobile.recievers.NetworkChangeReceiver;

/* Bnotifications
* static class that helps creating notification's showed on the phone.
* */

public class Bnotifications {
    /**
     * Each notification kind posts under its own ID, so posting again replaces only that kind and
     * cancelling by ID leaves the others shown; UNKNOWN_NOTIFICATION_ID serves here only as a
     * PendingIntent request code.
     */
    public static final int CONNECTION_NOTIFICATION_ID = 11;
    public static final int UNKNOWN_NOTIFICATION_ID = 1234;
    public static final int LOCATION_NOTIFICATION_ID = 33;
    public static final int AVAILABLE_NOTIFICATION_ID = 22;
    private static final int INFO_NOTIFICATION_ID = 44;
    private static final int UPDATE_NOTIFICATION_ID = 55;


    public boolean subscribe;
    public  String type = "Active";
    /**
     * Every notification filled through setNotification uses this as its title.
     */
    static String title = "Bezeq Free WiFi";

    /* Method for creating a connection notification.
    * For private wifi all notifications are cancelled instead.
    * */
    public static void connectionNotification(Context context, String txt, NetworkChangeReceiver.NetworkKinds kind) {
        Intent notificationIntent = new Intent(context, HippoMainActivity.class);
        // connectionNotification and updateNotification use request code UNKNOWN_NOTIFICATION_ID
        // with intents that differ, infoNotification its own code. FLAG_CANCEL_CURRENT cancels an
        // earlier PendingIntent with the same code and an equal intent, so only that of the
        // connection notification this one replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(context, UNKNOWN_NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // A null kind gets the same non-ongoing notification as FREE_WIFI.
        if (kind != null) {
            switch (kind){
                // A private network removes every notification this app has posted, not only the
                // connection one, and returns before anything is posted.
                case PRIVATE:
                    cancelAllNotifications(context);
                    return;
                case FREE_WIFI:
                    // setOngoing(false) lets the user swipe the notification away.
                    setNotification(builder,contentIntent,txt,context).setOngoing(false);
                    break;
            }
        }else{
            setNotification(builder,contentIntent,txt,context).setOngoing(false);
        }
        Notification notification = builder.build();
        // Posting under the fixed connection ID replaces any connection notification still shown
        // instead of stacking a second one.
        notificationManager.notify(CONNECTION_NOTIFICATION_ID, notification);
    }

    public static void infoNotification(Context context,String text) {
        Intent notificationIntent = new Intent(context, HippoMainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, INFO_NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        setNotification(builder,contentIntent,text,context);
        Notification notification = builder.build();
        notificationManager.notify(INFO_NOTIFICATION_ID,notification);
        Handler cancelTimer = new Handler();
        // Each call starts its own timer, so if the method is called again 10 seconds later, the
        // first timer cancels the new notification after only 5 more seconds.
        cancelTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelInfoNotification(context);
            }
        }, 15000);
    }

    public static void locationNotification(Context context) {
        Intent notificationIntent = new Intent(context, HippoMainActivity.class);
        // The started activity can read this extra to tell that it was opened from the location
        // reminder.
        notificationIntent.putExtra("notificationId", LOCATION_NOTIFICATION_ID); //add notificationId in this case 33;
        PendingIntent contentIntent = PendingIntent.getActivity(context, LOCATION_NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        // setAutoCancel(true) removes the reminder once the user taps it.
        setNotification(builder,contentIntent,
                "\u05de\u05d6\u05db\u05d9\u05e8\u05d9\u05dd \u05dc\u05da \u05dc\u05d4\u05e4\u05e2\u05d9\u05dc \u05d0\u05ea \u05d4- wifi \u05d1\u05de\u05db\u05e9\u05d9\u05e8\u05da"
                ,context).setAutoCancel(true);
        Notification notification = builder.build();
        notificationManager.notify(LOCATION_NOTIFICATION_ID, notification);
    }

    public static void updateNotification(Context context, String text) {
        String appPackageName = context.getPackageName();
        // Tapping opens the store listing of this app, found by its own package name, through
        // whatever app handles the view intent.
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        PendingIntent contentIntent = PendingIntent.getActivity(context, UNKNOWN_NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = setNotification(new Notification.Builder(context),contentIntent,text,context);
        Notification notification = builder.build();
        notificationManager.notify(UPDATE_NOTIFICATION_ID,notification);
        Handler cancelTimer = new Handler();
        cancelTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The anonymous class captures the manager obtained above, so the timer cancels
                // through that same instance 15 seconds later.
                notificationManager.cancel(UPDATE_NOTIFICATION_ID);
            }
        }, 15000);
    }

    public static void cancelConnectionNotification(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(CONNECTION_NOTIFICATION_ID);
    }

    public static void cancelInfoNotification(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(INFO_NOTIFICATION_ID);
    }

    /**
     * Removes every notification this app posted, including the info, update and location ones,
     * which is how connectionNotification clears the bar on a private network.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
    }

    /* Method for setting the notification Builder.
    * */
    public static Notification.Builder setNotification(Notification.Builder builder, PendingIntent contentIntent, String text, Context context){
        // Returns the same builder it was given so callers can chain further settings such as
        // setOngoing or setAutoCancel; setWhen stamps the current time as the notification's shown
        // time.
        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text);
        // Also implements icon colors on different android api levels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.drawable.logo_white_big)
        .setColor(ContextCompat.getColor(context,R.color.our_pink_dark));
        }else
            builder.setSmallIcon(R.drawable.logo_pink_big);
        return builder;
    }
}
