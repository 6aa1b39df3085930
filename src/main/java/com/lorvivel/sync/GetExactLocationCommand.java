/*
 * Takes a single location fix on demand and forwards it to the location update service. The
 * constructor sets up a location manager for one update at the accuracy named in the intent.
 * onStart connects it, onConnected requests updates, and onLocationChanged corrects an invalid
 * timestamp, starts the service with the location and stops updates. A static flag guarded by a
 * shared lock lets only one request run across all instances, and a 10-second timer stops updates
 * if no fix arrives.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.service.location.LocationUpdatesIntentService;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.gms.LocationUpdateManager;
import com.lorvivel.gms.ManagerConfig;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GetExactLocationCommand extends Command implements ManagerConfig {

	/**
	 * Static, so it is shared by every instance; it is read and written only while runningLock is
	 * held.
	 */
	private static Boolean running = Boolean.valueOf(false);
	private static final Object runningLock = new Object();
	protected LocationUpdateManager locationClient;
	private Handler handler;

	public GetExactLocationCommand(Service service, Intent intent) {
		super(service, intent);
		Serializable accuracy = intent.getSerializableExtra("com.lorvivel.android.EXTRA_ACCURACY");
		// A missing extra, or one of another type, falls back to high accuracy.
		BasePriority.PriorityLevel priority = accuracy instanceof BasePriority.PriorityLevel ? (BasePriority.PriorityLevel) accuracy : BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY;
		locationClient = new LocationUpdateManager(this.service, this, getClass().getSimpleName());
		locationClient.setPriority(priority);
		// Only one update is requested; 30000 ms is the interval handed to the manager.
		locationClient.setNumUpdates(1);
		locationClient.setInterval(30000L);
		locationClient.buildClient();
		// Created on the constructing thread, so the stop timer runs on that thread's looper.
		handler = new Handler();
	}

	@Override
	public void onStart() {
		synchronized (runningLock) {
			// If a request is already running, from this or any other instance, the call does
			// nothing: it does not connect and starts no timer.
			if (!running) {
				running = true;
				locationClient.connect();
				// Stops updates after 10000 ms even when no location arrives, which also clears
				// the running flag for the next request.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopLocationUpdates();
					}
				}, 10000L);
			}
		}
	}

	public Intent createLocationIntent(Context context) {
		Intent intent = new Intent(context, LocationUpdatesIntentService.class);
		// Tags the location as on-demand so the receiving service can tell it apart from
		// continuous updates.
		intent.putExtra("LOCATION_UPDATE_SOURCE", LocationsLoggingTableHandler.LocationSource.onDemand);
		return intent;
	}

	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public boolean isUrgent() {
		return true;
	}

	/**
	 * The work happens in onStart and the location callbacks, not here.
	 */
	@Override
	public void execute() {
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
		// Updates are requested only once the manager reports that it is connected.
		locationClient.requestUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {

		long currentTime = Calendar.getInstance().getTimeInMillis();
		long currentLocationTime = location.getTime();
		logger.log("Location", "GetExactLocationCommand:onLocationChanged(): occurred at: " + currentTime + " with location.getTime(): " + currentLocationTime);

		// An invalid timestamp is replaced by one derived from the elapsed realtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (!TimeUtils.isTimestampValid(currentLocationTime)) {
				location.setTime(TimeUtils.elapsedRealtimeToWallClock(location.getElapsedRealtimeNanos()));

			}
		}

		Intent locationIntent = createLocationIntent(service);
		locationIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
		locationIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", getClass().getSimpleName() + " : onLocationChanged");

		service.startService(locationIntent);
		// Stopping after the first fix also cancels the pending 10-second timer.
		stopLocationUpdates();
	}

	private void stopLocationUpdates() {
		synchronized (runningLock) {
			// Passing a null token removes every pending callback, so an old timeout cannot fire
			// later against a new request.
			handler.removeCallbacksAndMessages(null);
			locationClient.removeUpdates(true);
			running = Boolean.valueOf(false);
		}
	}
}
