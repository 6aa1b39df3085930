/*
 * Turns state-alert broadcasts into either an alert service start or a callback to the concrete
 * subclass. onReceive reads the alert kind from an int extra and sends it to the permission path
 * or the sensor path. Each path first drops the alert when the user is not logged in, then asks
 * AuthManager whether notifications are enabled. If they are, StateAlertService receives the whole
 * incoming intent. If not, the subclass is told through one of its abstract hooks.
 */
package com.lorvivel.android.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.AuthUtils;
import com.lorvivel.sync.EventLogger;

public abstract class BaseStateAlertReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		// The alert kind travels as an enum ordinal; a missing extra becomes None's ordinal, which
		// matches neither branch, so the broadcast is ignored. Any other ordinal is ignored the
		// same way.
		int stateAlertType = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());

		if(stateAlertType == Consts.LorvivelStateAlert.Permission.ordinal()){
			parseMissingPermission(context, intent);
		}
		else if(stateAlertType == Consts.LorvivelStateAlert.Sensor.ordinal()){
			parseSensorStatusChanged(context, intent);
		}
	}

	/************************************** Permissions *************************************************/

	private void parseMissingPermission(Context context, Intent intent) {

		String missingPermission = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
		// The early return tests only fine-location permission, whatever permission name the extra
		// carries. A logged-out user or an already granted fine-location permission ends
		// processing here.
		if(!AuthUtils.isLoggedIn(context) || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			EventLogger.getInstance(context).log("Info", "parseMissingPermission - user is not logged in("+ !AuthUtils.isLoggedIn(context)+") or/and location permission is already granted");
			return;
		}

		if(AuthManager.getInstance(context).isNotificationEnabled()){
			// Only reached with notifications enabled. canRequestPermission chooses between
			// showing the alert through the service and the never-ask-again hook.
			if(AuthManager.getInstance(context).canRequestPermission()){
				EventLogger.getInstance(context).log("Info", "Lorvivel detected that a permission " + missingPermission +
						" is missing. Lorvivel will take care of this missing permission by displaying a notification to the user, when pressing on that push, a permission dialog will be opened in a transparent activity");
				startAlertService(context, intent);
			}
			else {
				EventLogger.getInstance(context).log("Info", "Lorvivel detected that a permission " + missingPermission +
						" is missing. A notification will NOT be displayed since the user pressed 'Never ask again' checkbox.");
				onDetectedMissingPermissionAfterUserPressedNeverAskAgain(context, missingPermission);
			}
		}
		else {
			EventLogger.getInstance(context).log("Info", "Lorvivel detected that a permission " + missingPermission +
					" is missing, letting your receiver know when a permission is missing. If you wish to let Lorvivel handle permission missing by communicate with your user, remove LorvivelApiClient.enableLorvivelStateAlert(false) in your code, since the default is true, you don't need to call LorvivelApiClient.enableLorvivelStateAlert(true)");
			// With notifications disabled the subclass gets the missing permission name directly,
			// whatever canRequestPermission would say.
			onDetectedMissingPermission(context, missingPermission);
		}
	}

	/**
	 * Subclass hook, called when notifications are enabled but canRequestPermission returned
	 * false.
	 */
	public abstract void onDetectedMissingPermissionAfterUserPressedNeverAskAgain(Context context, String missingPermission);
	/**
	 * Subclass hook, called when notifications are disabled.
	 */
	public abstract void onDetectedMissingPermission(Context context, String missingPermission);


	/************************************ Sensors ********************************************************/



	private void parseSensorStatusChanged(Context context, Intent intent) {
		if(!AuthUtils.isLoggedIn(context)){
			EventLogger.getInstance(context).log("Info", "parseSensorStatusChanged - user is not logged in.");
			return;
		}
		// The same state-info extra that holds a permission name in the permission path holds an
		// int sensor code here; -1 stands in when it is absent.
		int sensorStatus = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1);
		// Resolved before the branch because both log messages use the name.
		String sensorName = SensorsManager.getInstance().getSensorName(sensorStatus);
		if(AuthManager.getInstance(context).isNotificationEnabled()){
			EventLogger.getInstance(context).log("Info", "Lorvivel detected that " + sensorName +
					" sensor is disabled, Lorvivel will take care of this disabled sensor by displaying a notification to the user, when pressing on that push, a permission dialog will be opened in a transparent activity");
			startAlertService(context, intent);
		}
		else {
			EventLogger.getInstance(context).log("Info", "Lorvivel detected that " + sensorName +
					" sensor is disabled, If you wish to let Lorvivel handle disabled sensor by  communicate with your user, remove LorvivelApiClient.enableLorvivelStateAlert(false) in your code, since the default is true, you don't need to call LorvivelApiClient.enableLorvivelStateAlert(true)");
			// Reads the state-info extra again as the same int code, this time mapped to a
			// SensorType for the callback.
			SensorType sensorType = SensorsManager.getInstance().getSensorType(intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1));
			// Defaults to false when the sender did not set the remove-notification flag.
			boolean removeNotification = intent.getBooleanExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false);
			onSensorStateChanged(context, sensorType, removeNotification);
		}
	}

	/**
	 * Builds an explicit intent for StateAlertService and copies every extra from the received
	 * intent. The service therefore sees the same alert type and state info the receiver parsed.
	 */
	private void startAlertService(Context context, Intent intent){
		Intent alertServiceIntent = new Intent(context, StateAlertService.class);
		alertServiceIntent.putExtras(intent);
		context.startService(alertServiceIntent);
	}

	/**
	 * Subclass hook for sensor changes, called only while notifications are disabled.
	 */
	public abstract void onSensorStateChanged(Context context, SensorType sensorType, boolean removeNotification);
}
