package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.sync.NetworkUtils;

/**
 * Helper class to show the notification
 */
public class StateAlertService extends IntentService {


    public StateAlertService(String name) {
        super(name);
    }

    public StateAlertService(){
        super(StateAlertService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){


            String title;
            String bigText;
            int id;

            String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();

            // set notification message
            if (intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",Consts.LorvivelStateAlert.None.ordinal()) ==
                    Consts.LorvivelStateAlert.Permission.ordinal()){
                bigText = appName + " request a permission to location, ";
                // Permission alerts are keyed by the hash of the info string, so repeats for the
                // same info share one notification.
                id = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO").hashCode();
                title = "Missing Permission";
            } else {
                // Sensor alerts use the sensor id as the notification id; a missing extra gives
                // -1.
                id = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1);
                bigText = appName + " request that the " + SensorsManager.getInstance().getSensorName(id) + " sensor will be enabled, ";
                title = "Sensor is disabled";
            }

            // A removal intent must carry the same alert type and info extra as the one that
            // posted, since they rebuild the id to cancel.
            if (intent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false)){
                NotificationManagerCompat.from(StateAlertService.this).cancel(id);
            }else {
                // Completes the sentence begun above, which ends with ", ".
                bigText += "so it can better perform.\nPlease enable it by tapping on this notification";

                Intent launchIntent = new Intent(StateAlertService.this, TransparentPermissionActivity.class);
                // The activity receives every extra of the alert, including type and info.
                launchIntent.putExtras(intent); // add the intent extras to the service activity
                //noinspection ResourceType
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // A per-call request code keeps each alert's pending intent separate, so
                // FLAG_UPDATE_CURRENT does not overwrite another alert's extras.
                int requestCode = (int)System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getActivity(StateAlertService.this, requestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(StateAlertService.this);
                // Tapping opens the activity and dismisses the notification.
                notificationBuilder.setContentTitle(title)
                        .setContentText(bigText)
                        .setSmallIcon((NetworkUtils.isWeaveApp(StateAlertService.this)) ? R.drawable.lorvivel_sdk_notification_status_icon : android.R.drawable.ic_dialog_alert)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
                Notification notification = notificationBuilder.build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(id, notification);
            }
        }
    }
}
