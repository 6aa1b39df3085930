/*
 * Persists recognized activities in the "recognition" table and hands them back for upload.
 * insertActivity writes each row as unsynced. getUnsyncedActivities returns the oldest unsynced
 * rows, and markSynced then flags a timestamp range as synced. Sub-activity and probable-activity
 * lists are stored as JSON text by toContentValues and parsed back by readActivity.
 * deleteOlderThan trims rows by timestamp, and getLatestTimestamp reports the newest stored one.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.sync.RecognizedActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityRecognitionTable extends BaseTableHandler implements Prunable {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static ActivityRecognitionTable sInstance = null;

	public static ActivityRecognitionTable getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityRecognitionTable();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "recognition";
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	/**
	 * Both list fields are stored as the text of their toString, which readActivity later parses
	 * back as JSON arrays.
	 */
	private ContentValues toContentValues(RecognizedActivity detectedActivity) {
		final ContentValues values = new ContentValues();
		values.put("activity_type", detectedActivity.activityType);
		values.put("confidence", detectedActivity.getConfidence());
		values.put("name", detectedActivity.name);
		values.put("timestamp", detectedActivity.timestamp);
		values.put("source", detectedActivity.source);
		// Every new row starts unsynced, which is the condition getUnsyncedActivities selects on.
		values.put("synced_with_server", "no");
		values.put("subActivityList", detectedActivity.subActivityList.toString());
		values.put("timezone", detectedActivity.timezone);
		values.put("probable_activities", detectedActivity.probableActivities.toString());

		return values;
	}

	public ArrayList<RecognizedActivity> getUnsyncedActivities(final Context context) {
		final ArrayList<RecognizedActivity> result = new ArrayList<>();

		beginTx(context);
		// Ordering by timestamp ascending makes the batch the oldest unsynced rows: with 720
		// waiting, the first call returns the oldest 500, and the other 220 come back only after
		// markSynced has flagged those 500.
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(
				getTableName(),
				null,
				"synced_with_server = 'no'",
				null,
				null,
				null,
				"timestamp");

		// at most 500 rows per batch
		int limit = 500;
		cursor.moveToFirst();
		while (!cursor.isAfterLast() && limit > 0) {
			limit--;
			result.add(readActivity(context, cursor));
			cursor.moveToNext();
		}
		cursor.close();
		commitTx(context);
		return result;
	}

	public void markSynced(Context context, long fromTimeStamp, long toTimeStamp) {
		// Both bounds are inclusive, so passing the first and last timestamps of a batch covers
		// every row in it, plus any other row whose timestamp falls in that range.
		String whereClause = "timestamp >= '" + fromTimeStamp + "' AND timestamp <= '" + toTimeStamp + "'";
		ContentValues values = new ContentValues();
		values.put("synced_with_server", "yes");
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().update(getTableName(), values, whereClause, null);
		commitTx(context);
	}

	public void insertActivity(Context context, RecognizedActivity activity) {
		ContentValues values = toContentValues(activity);
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);
	}

	private RecognizedActivity readActivity(Context context, Cursor cursor) {
		RecognizedActivity result = new RecognizedActivity(context);
		result.name = cursor.getString(cursor.getColumnIndex("name"));
		result.activityType = cursor.getInt(cursor.getColumnIndex("activity_type"));
		result.confidence = cursor.getInt(cursor.getColumnIndex("confidence"));
		result.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		result.source = cursor.getString(cursor.getColumnIndex("source"));
		result.timezone = cursor.getString(cursor.getColumnIndex("timezone"));
		try {
			final int indexSubAct = cursor.getColumnIndex("subActivityList");
			// A missing column (index -1) or a null value leaves the field as RecognizedActivity's
			// constructor set it; bad JSON is printed and the rest of the object is still
			// returned.
			if (indexSubAct != -1) {
				String string = cursor.getString(indexSubAct);
				if (string != null)
					result.setSubActivityList(new JSONArray(string));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			final int indexProbable = cursor.getColumnIndex("probable_activities");
			if (indexProbable != -1) {
				String string = cursor.getString(indexProbable);
				if (string != null) {
					result.probableActivities = new JSONArray(string);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public boolean isPrunable(Context context) {

		return false;
	}

	public void deleteOlderThan(final Context context, final long timestamp) {
		// Inclusive cutoff: a row stamped exactly at timestamp is deleted too.
		final String whereClause = "timestamp >= '0' AND timestamp <= '" + timestamp + "'";
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().delete(
				getTableName(),
				whereClause,
				null);
		commitTx(context);
	}

	public long getLatestTimestamp(final Context context) {
		return queryLatestTimestamp(context, null);
	}

	/**
	 * Reads only the newest row (descending order, limit 1); a null whereClause covers the whole
	 * table. An empty table or any exception yields 0, and in both cases markTxSuccessful is
	 * skipped before endTx runs in finally.
	 */
	private long queryLatestTimestamp(final Context context, String whereClause) {
		Cursor cursor;
		beginTx(context);
		cursor = DatabaseManager.getInstance(context).getDatabase().query(
				getTableName(),
				null,
				whereClause,
				null,
				null,
				null,
				"timestamp DESC",
				"1");
		try {
			if (cursor.getCount() == 0) {
				return 0;
			}
			cursor.moveToFirst();
			RecognizedActivity detectedActivity = readActivity(context, cursor);
			markTxSuccessful(context);
			return detectedActivity.timestamp;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			endTx(context);
		}
		return 0;
	}
}
