package com.lorvivel.android.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvivel.android.database.RunningModeTable;
import com.lorvivel.standalonesdk.R;

/**
 * Toggles running mode from an ongoing notification and records every change.
 */
public class RunningModeService extends IntentService {

	public RunningModeService() {
		super("RunningModeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			if(intent.getAction().equals("com.lorvivel.ACTION_RUNNING_MODE")) {
				if(intent.hasExtra("com.lorvivel.EXTRA_RUNNING_MODE")) {
					boolean runningMode = intent.getBooleanExtra("com.lorvivel.EXTRA_RUNNING_MODE", false);
					// The extra holds the mode being switched to; the notification then offers the
					// opposite one.
					RunningModeTable.getInstance().insertMode(this, System.currentTimeMillis(), runningMode);
					// First show the notification without its button, then with it.
					showRunningModeNotification(this, !runningMode, false);
					try {
						// The button reappears only after this one-second pause; an interruption
						// just shortens it.
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					showRunningModeNotification(this, !runningMode, true);
				}
			}
		}
	}

	public static void setNotificationVisible(Context context, boolean visible) {
		if(visible) {
			showRunningModeNotification(context, visible, true);
		} else {
			// Id 1 is the same id showRunningModeNotification posts under.
			NotificationManagerCompat.from(context).cancel(1);
		}
	}

	/**
	 * startRunningMode picks the play icon and start text, and is the mode a tap on the button
	 * will set.
	 */
	private static void showRunningModeNotification(Context context, boolean startRunningMode, boolean editable) {
		RemoteViews rvPreview = new RemoteViews(context.getPackageName(), R.layout.view_running_mode_notification);
		if(editable) {
			rvPreview.setViewVisibility(R.id.btnSetRunningMode, View.VISIBLE);
			rvPreview.setOnClickPendingIntent(R.id.btnSetRunningMode, createRunningModePendingIntent(context, startRunningMode));
		} else {
			// Make the button invisible but keep its space in the view.
			rvPreview.setViewVisibility(R.id.btnSetRunningMode, View.INVISIBLE);
		}
		rvPreview.setImageViewResource(R.id.btnSetRunningMode, startRunningMode ? R.drawable.lorvivel_sdk_ic_play : R.drawable.lorvivel_sdk_ic_pause);
		rvPreview.setTextViewText(R.id.txtRunningModeDescription, startRunningMode ? context.getString(R.string.running_mode_notification_desc_start) : context.getString(R.string.running_mode_notification_desc_stop));

		// Ongoing, so the user cannot swipe it away; setNotificationVisible(false) removes it.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.lorvivel_sdk_notification_status_icon)
				.setOngoing(true)
				.setContent(rvPreview)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		NotificationManagerCompat.from(context).notify(1, builder.build());
	}

	private static PendingIntent createRunningModePendingIntent(Context context, boolean runningMode) {
		Intent intent = new Intent(context, RunningModeService.class);
		intent.setAction("com.lorvivel.ACTION_RUNNING_MODE");
		intent.putExtra("com.lorvivel.EXTRA_RUNNING_MODE", runningMode);
		// A fixed request code with FLAG_CANCEL_CURRENT replaces the earlier pending intent, so an
		// old button cannot send a stale mode; FLAG_ONE_SHOT lets it fire once.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT;
		return PendingIntent.getService(context, 1, intent, flags);
	}
	
}
