/*
 * Keeps continuous location updates running and restarts them when the last stored fix is too old.
 * The intent constructor builds a balanced-power location manager at the configured interval.
 * onStart disconnects and reconnects it, onConnected requests updates, and each fix is sent to the
 * location update service marked as continuous; this class never stops the updates. The static
 * restartLocationIfNecessary logs the stored location. When there is none, or it is at least
 * delay25Min away from now, it removes stale registrations and starts the given service class with
 * command number 21.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.object.LocationImpl;
import com.lorvivel.android.service.location.LocationUpdatesIntentService;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.LocationUpdateManager;
import com.lorvivel.gms.ManagerConfig;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRestarterAlarm extends Command implements ManagerConfig {


	/**
	 * Built by startLocationRegistration; the JSON constructor does not build it.
	 */
	private LocationUpdateManager locationClient;


	public ServiceRestarterAlarm(Service service, Intent intent) {
		super(service, intent);
		startLocationRegistration();
	}


	public ServiceRestarterAlarm(Service service, JSONObject json) {
		super(service, json);
	}

	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public boolean isUrgent() {
		return true;
	}

	@Override
	public void execute() {
	}

	@Override
	public void onStart() {
		// disconnect is called before connect, so every start begins from a new connection.
		locationClient.disconnect();
		locationClient.connect();
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}

	@Override
	protected void writeParams(JSONObject json)
			throws JSONException {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// When no manager exists yet, one is built instead, and this branch does not request
		// updates.
		if (locationClient == null) {
			startLocationRegistration();
		} else {
			locationClient.requestUpdates();
		}
	}


	private void startLocationRegistration() {
		locationClient = new LocationUpdateManager(service, this, getClass().getSimpleName());
		locationClient.setInterval(LorvivelManager.getInstance().getConfig().locationInterval);
		locationClient.setPriority(BasePriority.PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY);
		// The fastest interval is set to the same configured interval as the regular one.
		locationClient.setFastestInterval(LorvivelManager.getInstance().getConfig().locationInterval);
		locationClient.buildClient();
	}

	public static void restartLocationIfNecessary(Context context, Class cls) {
		LocationImpl location = LocationUpdatesIntentService.getStoredLocation(context);
		long currentTime = Calendar.getInstance().getTimeInMillis();

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("LocationRegistrationCommand:restartLocationIfNecessary(): occurred at: " + currentTime);
		if (location != null) {
			stringBuilder.append(" with location.getTimestamp(): " + location.getTimestamp());
			// The same fix time is logged through the getter and through the field, each in
			// milliseconds and in whole seconds (divided by 1000).
			stringBuilder.append(" with location.getTimestamp() in seconds: " + (location.getTimestamp() / 1000));
			stringBuilder.append(" with location.mTimestamp: " + location.timestamp);
			stringBuilder.append(" with location.mTimestamp in seconds: " + (location.timestamp / 1000));
		} else {
			stringBuilder.append(" location is null will request update location");
		}
		EventLogger.getInstance(context).log("Location", stringBuilder.toString());


		// A missing stored location counts as stale, the same as an old one.
		if (location == null || isLocationStale(location.getTimestamp())) {
			EventLogger.getInstance(context).log("Location", "restart location registration command");
			// Stale registrations are removed before the service is started again.
			LocationUpdateManager.removeStale(context);
			Intent i = new Intent(context, cls);
			i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 21);
			context.startService(i);
		}
	}

	/**
	 * Whether the location is too old, so that the location registration has to be restarted.
	 */
	private static boolean isLocationStale(long timestamp) {
		// Math.abs counts a timestamp in the future the same as one in the past, and the
		// comparison uses >=, so a fix exactly delay25Min away in either direction is already
		// stale.
		return Math.abs(System.currentTimeMillis() - timestamp) >= Consts.delay25Min;
	}

	@Override
	public void onLocationChanged(Location location) {

		long currentTime = Calendar.getInstance().getTimeInMillis();
		long currentLocationTime = location.getTime();
		logger.log("Location", "LocationRegistrationCommand:onLocationChanged(): occurred at: " + currentTime + " with location.getTime(): " + currentLocationTime);

		// An invalid timestamp is replaced by one derived from the elapsed realtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			if (!TimeUtils.isTimestampValid(currentLocationTime)) {
				location.setTime(TimeUtils.elapsedRealtimeToWallClock(location.getElapsedRealtimeNanos()));

			}
		}
		Intent locationIntent = new Intent(service, LocationUpdatesIntentService.class);

		// Tagged continuous, unlike the single on-demand fix.
		locationIntent.putExtra("LOCATION_UPDATE_SOURCE", LocationsLoggingTableHandler.LocationSource.continuous);
		locationIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "LocationAndActivityUpdatesRegistrationCommand : onLocationChanged");
		locationIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
		// The updates keep running after each fix, because nothing here removes them.
		service.startService(locationIntent);

	}

}
