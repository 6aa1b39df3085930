/*
 * Wakes on an alarm broadcast and asks the server, through HippoTools.checkAppVersion, whether the
 * app needs updating. The server's answer decides whether an update notification is shown and how
 * the background alarm is configured. It also schedules that alarm as a one-shot wall-clock
 * reminder and cancels it. The same intent is built in both places so the scheduled and cancelled
 * alarms match.
 */
package bzq.mobile.recievers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.api.ApiListener;
import bzq.mobile.common.HippoTools;
import bzq.mobile.common.LocalPreferences;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = AlarmManagerBroadcastReceiver.class.getSimpleName();

	/**
	 * Boolean extra keys read in onReceive; setFutureReminder sets FUTURE_REMINDER to true.
	 */
	private static final String ONE_TIME = "onetime";
	private static final String FUTURE_REMINDER = "futureReminder";
	public static PendingIntent alarmIntent;


    @Override
	public void onReceive(final Context context, Intent intent) {
		Log.i(TAG, "alarm onReceive");


		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while onReceive builds its message and hands
		// the version check to HippoTools; it is released at the end of onReceive.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"YOUR TAG");
		// Acquire the lock
		wl.acquire();

		Bundle extras = intent.getExtras();
		StringBuilder msgStr = new StringBuilder();

		// Both flags may be set, so both prefixes can be appended; with no extras only the time is
		// logged.
		if (extras != null) {
			if (extras.getBoolean(ONE_TIME, Boolean.FALSE)) {
				msgStr.append("One time Timer : ");
			}
			if (extras.getBoolean(FUTURE_REMINDER, Boolean.FALSE)) {
				msgStr.append("Future reminder at : ");
			}
		}

		// The 12-hour pattern yields text such as "Future reminder at : 03:15:42 PM" when
		// FUTURE_REMINDER is true.
		Format formatter = new SimpleDateFormat("hh:mm:ss a");
		msgStr.append(formatter.format(new Date()));

		android.util.Log.d(TAG, "AlarmManagerBroadcastReceiver: " + msgStr);


		HippoTools.checkAppVersion(new ApiListener() {
			@Override
			public void onSuccess(JSONObject jRes) {
				try {
					// A missing "Action" or "Description" key, or a missing "flag" object, throws
					// JSONException and lands in the catch below.
					String action = jRes.get("Action").toString();
					Log.i("checkAppVersion", action);
					// The comparison ignores case, so "may update" also raises the update
					// notification with the server's Description text.
					if (action.equalsIgnoreCase("MUST UPDATE") || action.equalsIgnoreCase("MAY UPDATE")){
                        String msg = jRes.getString("Description");
                        Bnotifications.updateNotification(context,msg);
                    }
					// apply the alarm service flag returned by the server
					HippoTools.checkForAlarmService(context, jRes.getJSONObject("flag"));

				} catch (JSONException e) {
					// On a malformed reply, stop-background-check is cleared, so
					// ServiceAutoLauncher re-arms the alarm on its next run instead of cancelling
					// it.
					Log.e("checkAppVersion", e.toString());
                    // problem with server
                    LocalPreferences.setParameter(context, "stop-background-check", false);


				}
			}

			@Override
			public void onFail() {
				Log.e("checkAppVersion", "onFail");
			}
		});

		// Release the lock
		wl.release();
	}

	/**
	 * Builds the same component, action and request code 0 as setFutureReminder. Intent matching
	 * ignores extras, so the PendingIntent found here matches the scheduled one and the alarm is
	 * cancelled.
	 */
	public void CancelAlarm(Context context) {
		Log.i(TAG, "alarm CancelAlarm");
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.setAction("mypackage.START_ALARM");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}


	/**
	 * Schedules one delivery of this receiver at reminderTimestamp, in epoch milliseconds.
	 * RTC_WAKEUP wakes the device if it is asleep, and the timestamp is also passed along in the
	 * "millis" extra.
	 */
	public void setFutureReminder(Context context, long reminderTimestamp) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(context, AlarmManagerBroadcastReceiver.class);
		in.setAction("mypackage.START_ALARM");
		in.putExtra("millis", reminderTimestamp);
		in.putExtra(FUTURE_REMINDER, Boolean.TRUE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, in, 0);
		am.set(AlarmManager.RTC_WAKEUP, reminderTimestamp, pi);
	}

}
