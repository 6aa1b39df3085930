/*
 * Gathers locally logged data into a single "channel" object and POSTs it to the legacy channels
 * endpoint. The data covers visible access points, idle events, unsynced recognized activities,
 * location updates and steps. A run proceeds only once Consts.MIN_CHANNELS_SYNC_INTERVAL has
 * passed since the last success time in AuthManager. On success, onSyncResponse clears or marks
 * what was sent and starts another sync if any category came back full. On failure, a retry is
 * scheduled and an error timestamp is stored.
 */
package com.lorvivel.sync;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.ActivityRecognitionTable;
import com.lorvivel.android.database.DeviceIdleTable;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.database.StepsLoggingTable;
import com.lorvivel.android.database.SyncHelper;
import com.lorvivel.android.database.VisibleAccessPointsTable;
import com.lorvivel.android.object.DataBatch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncCollectedLocationsAndActivitiesCommand extends Command {

	private boolean forceSync;

	/**
	 * This preference key gets the current time on a failed request and is reset to 0 after a
	 * successful one.
	 */
	private final String syncErrorTimestampKey = "LAST_ACTIVITY_AND_LOCATIONS_SYNC_ERROR_TIMESTAMP";

	public SyncCollectedLocationsAndActivitiesCommand(Service service, Intent intent) {
		super(service, intent);
		forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
		syncSource = NetworkUtils.getSyncSource(intent);
	}

	public SyncCollectedLocationsAndActivitiesCommand(Service service, JSONObject json) {
		super(service, json);
		forceSync = json.optBoolean("forceSync", false);
		syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
	}

	@Override
	public void execute() {
		String channelUrl = DataApiConfig.legacyBaseUrl + "api/channels";

		// The elapsed time since the last successful channels sync is compared in milliseconds. A
		// run that is too early logs a message and sends nothing.
		if (System.currentTimeMillis() - AuthManager.getInstance(service).getLastChannelsSyncTime() < Consts.MIN_CHANNELS_SYNC_INTERVAL) {
			logRequest("SyncChannelsCommand - Not sending channels : it was sent in the last 2 minutes");
			return;
		}

		// Any exception while reading tables or building JSON reaches the empty catch below. That
		// run is dropped, with no request, no retry and no timestamp change.
		try {
			JSONObject requestBody = new JSONObject();
			JSONObject body = new JSONObject();

			final DataBatch visibleAccessPointsBatch = VisibleAccessPointsTable.getInstance().readBatch(getContext(), syncSource);
			// Each category is added only when it has at least one entry, so absent keys mean no
			// data rather than empty arrays.
			if (visibleAccessPointsBatch != null && visibleAccessPointsBatch.data != null && visibleAccessPointsBatch.data.length() > 0) {
				body.put("routers", visibleAccessPointsBatch.data);
			}

			JSONArray idleEventsData = DeviceIdleTable.getInstance().readIdleEvents(getContext(), syncSource);
			if(idleEventsData != null && idleEventsData.length() > 0) {
				body.put("idles", idleEventsData);
			}

			final ArrayList<RecognizedActivity> activities = ActivityRecognitionTable.getInstance().getUnsyncedActivities(service);
			// The JSON form is what gets sent. The original list is kept so its timestamps can be
			// marked synced after success.
			final JSONArray activitiesArray = ActivityJsonConverter.toJsonArray(activities, syncSource);

			final DataBatch locationUpdateBatch = LocationsLoggingTableHandler.getInstance().readBatch(getContext(), syncSource);
			final JSONArray locationUpdates = locationUpdateBatch == null ? null : locationUpdateBatch.data;

			final DataBatch stepsBatch = StepsLoggingTable.getInstance().readBatch(getContext(), syncSource);

			final JSONArray stepsEvents = stepsBatch == null ? null : stepsBatch.data;
			// The counts are logged before the empty check, with 0 used for any null array.
			final String messageToReport = "SyncCollectedLocationsAndActivities command" + " [num of activities: " + (activitiesArray != null ? activitiesArray.length() : 0) + ", num of steps events: " + (stepsEvents != null ? stepsEvents.length() : 0) + ", num of location updates: " + (locationUpdates != null ? locationUpdates.length() : 0) + "]";
			logger.logEvent("Info", messageToReport);

			if (activitiesArray != null && activitiesArray.length() > 0) {
				body.put("minutes", activitiesArray);
			}

			if (locationUpdates != null && locationUpdates.length() > 0) {
				body.put("geolocations", locationUpdates);
			}

			if (stepsEvents != null && stepsEvents.length() > 0) {
				body.put("steps", stepsEvents);
			}

			// When every category is empty, the command returns without a request, a retry or any
			// timestamp change.
			if (body.length() == 0) {
				logger.logEvent("Info", "SyncChannelsCommand - no data to sync.");
				return;
			}

			// The final body is {"channel": {"routers", "idles", "minutes", "geolocations",
			// "steps"}}, with only the present keys included.
			requestBody.put("channel", body);

			LorvivelRequest request = new LorvivelRequest(userSettings, Method.POST, channelUrl, requestBody, accessToken, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					handleSuccess(response);
				}

				public void handleSuccess(JSONObject response) {
					EventLogger.getInstance(service).logRequestResult(channelUrl, Method.POST, true);

					// The same objects that were read before sending are passed on, so only the
					// data that was sent gets cleared or marked.
					onSyncResponse(visibleAccessPointsBatch, activities, locationUpdates, stepsEvents);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					scheduleRetry(channelUrl, Method.POST);
					userSettings.edit().putLong(syncErrorTimestampKey, System.currentTimeMillis()).commit();
				}
			});

			request.setShouldCache(false);
			request.setUrgent(true);

			requestQueue.getQueue().add(request);

		} catch (Exception e) {
		}

	}

	/**
	 * Runs after a successful POST. It records the success time, then clears each category by the
	 * range that was sent. It resets the error timestamp, prunes old activities, and starts a
	 * follow-up sync when a batch came back full.
	 */
	private void onSyncResponse(final DataBatch visibleAccessPointsBatch, final ArrayList<RecognizedActivity> activities, final JSONArray locationUpdates, final JSONArray stepsEvents) {
		boolean needToScheduleNextSync = false;

		// The success time is set first, so the interval check in execute is measured from this
		// point.
		AuthManager.getInstance(service).setLastChannelsSyncTime(System.currentTimeMillis());
		if (visibleAccessPointsBatch != null) {
			VisibleAccessPointsTable.getInstance().deleteRange(service, visibleAccessPointsBatch.startTime, visibleAccessPointsBatch.endTime);
		}
		// Idle events are cleared without a time range, unlike access points and steps, which are
		// deleted by range.
		DeviceIdleTable.getInstance().clearIdleEvents(getContext());
		service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_NETWORK_IS_ACTIVE"));

		if (activities != null && !activities.isEmpty()) {
			// A count of exactly 500 in any category is taken as a full batch, meaning more rows
			// may still be waiting. Any one category can set the flag.
			needToScheduleNextSync = activities.size() == 500;
			markActivitiesSynced(activities);
		}

		if (locationUpdates != null && locationUpdates.length() != 0) {
			if (locationUpdates.length() == 500) {
				needToScheduleNextSync = true;
			}
			try {
				// Timestamps in the array are in seconds. They are widened to milliseconds with a
				// one second margin on each side. For example, first 1000 and last 1060 give the
				// range 999000 to 1061000. This relies on the array being ordered oldest first.
				final long startTime = locationUpdates.getJSONObject(0).getLong("timestamp") * 1000 - 1000;
				final long endTime = locationUpdates.getJSONObject(locationUpdates.length() - 1).getLong("timestamp") * 1000 + 1000;
				LocationsLoggingTableHandler.getInstance().markSynced(getContext(), startTime, endTime);
				LocationsLoggingTableHandler.getInstance().deleteOlderThanDay(getContext());

			} catch (JSONException e) {
				// A parse failure leaves locations unmarked, but the steps and later steps below
				// still run.
				e.printStackTrace();
				EventLogger.getInstance(service).logEvent("Exception", e.getMessage());
			}

		}
		if (stepsEvents != null && stepsEvents.length() != 0) {
			if (stepsEvents.length() == 500) {
				needToScheduleNextSync = true;
			}

			try {

				// Steps use the same seconds-to-milliseconds conversion and one second margin as
				// locations, but their rows are deleted instead of marked synced.
				final long startTime = stepsEvents.getJSONObject(0).getLong("timestamp") * 1000 - 1000;
				final long endTime = stepsEvents.getJSONObject(stepsEvents.length() - 1).getLong("timestamp") * 1000 + 1000;

				StepsLoggingTable.getInstance().deleteRange(service, startTime, endTime);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		userSettings.edit().putLong(syncErrorTimestampKey, 0).commit();

		// Delete old activities that were left in the table for two days
		long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000;
		ActivityRecognitionTable.getInstance().deleteOlderThan(getContext(), twoDaysAgo);

		/* if last sync returned "full batch", start another sync */
		if (needToScheduleNextSync) {
			// The follow-up sync keeps the same forceSync value and uses this command's own sync
			// source.
			SyncHelper.startSync(service, forceSync, Consts.SyncSource.SyncCollectedLocationsAndActivities);
		}
	}

	/**
	 * Finds the largest timestamp (beforeSynced) and the smallest (afterSynced) and marks the
	 * range from smallest to largest as synced. For timestamps 30, 10 and 20 it marks 10 to 30.
	 * The list must be non-empty because get(0) is read first; the caller checks this.
	 */
	protected void markActivitiesSynced(ArrayList<RecognizedActivity> activities) {
		long beforeSynced = activities.get(0).timestamp;
		long afterSynced = activities.get(0).timestamp;

		for (RecognizedActivity activity : activities) {
			if (activity.timestamp > beforeSynced) {
				beforeSynced = activity.timestamp;
			}

			if (activity.timestamp < afterSynced) {
				afterSynced = activity.timestamp;
			}
		}

		ActivityRecognitionTable.getInstance().markSynced(getContext(), afterSynced, beforeSynced);
	}

	@Override
	protected void writeParams(JSONObject json) throws JSONException {
		json.put("forceSync", forceSync);
	}

	@Override
	public boolean isRetryable() {
		return true;
	}

	@Override
	public boolean isUrgent() {
		return false;
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean isNetworkRequired() {
		return false;
	}
}
