/*
 * Records which apps subscribe to which events in "event_subsribers", each row tying an event id
 * and app id to a subscription identifier, description and lorvivel_id. insertSubscriber replaces
 * any earlier row for the same event and app, the two delete methods remove rows by event and app
 * or by subscription identifier, and the getters list subscription identifiers or subscribed app
 * ids.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.util.ArrayList;

public class EventSubscriberTable extends BaseTableHandler {

	private static EventSubscriberTable sInstance = null;

	private EventSubscriberTable() {

	}

	public static EventSubscriberTable getInstance() {
		if (sInstance == null) {
			sInstance = new EventSubscriberTable();
		}
		return sInstance;
	}

	@Override
	protected String getTableName() {
		return "event_subsribers";

	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	public void insertSubscriber(Context context, String eventIdentifier, String appId, String subscriptionIdentifier, String description, final String lorvivelId) {
		// Deleting first leaves at most one row per event and app for rows added here; delete and
		// insert are separate transactions.
		deleteSubscriberForEvent(context, eventIdentifier, appId);

		ContentValues values = new ContentValues();
		values.put("event_id", eventIdentifier);
		values.put("app_id", appId);
		values.put("subscription_identifier", subscriptionIdentifier);
		values.put("column_description", description);
		values.put("lorvivel_id", lorvivelId);

		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);
	}

	public void deleteSubscriberForEvent(Context context, String eventIdentifier, String app) {
		String sql = "DELETE FROM " + getTableName() + " WHERE event_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(eventIdentifier)) + " AND app_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(app));
		// An SQLException is printed and swallowed; markTxSuccessful runs only if the delete
		// succeeded, while endTx always runs.
		try {
			beginTx(context);
			DatabaseManager.getInstance(context).getDatabase().execSQL(sql);
			markTxSuccessful(context);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			endTx(context);
		}
	}

	public void deleteSubscription(Context context, String subscriptionIdentifier) {
		// Removes every row carrying this subscription identifier, whatever its event or app.
		String sql = "DELETE FROM " + getTableName() + " WHERE subscription_identifier = " + DatabaseUtils.sqlEscapeString(String.valueOf(subscriptionIdentifier));
		try {
			beginTx(context);
			DatabaseManager.getInstance(context).getDatabase().execSQL(sql);
			markTxSuccessful(context);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			endTx(context);
		}
	}

	/**
	 * Null arguments become the text "null" through String.valueOf and are matched literally.
	 */
	public ArrayList<String> getSubscriptionIdentifiers(final Context context, final String eventIdentifier, final String app) {
		final ArrayList<String> result = new ArrayList<>();
		final String whereClause = "event_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(eventIdentifier)) + " AND app_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(app));
		beginTx(context);
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, whereClause, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(cursor.getString(cursor.getColumnIndex("subscription_identifier")));
			cursor.moveToNext();
		}
		cursor.close();
		commitTx(context);
		return result;
	}

	/**
	 * The ids of the apps subscribed to the event (by its name).
	 */
	public ArrayList<String> getSubscribedApps(Context context, String eventIdentifier) {
		ArrayList<String> result = new ArrayList<>();
		beginTx(context);
		// The distinct query gives each app id once even when it has several rows for the event,
		// and the bound argument keeps the event id out of the SQL text.
		Cursor cursor = DatabaseManager.getInstance(context).getDatabase().query(true, getTableName(), new String[]{"app_id"}, "event_id = ?", new String[]{String.valueOf(eventIdentifier)}, null, null, null, null);
		// A fresh cursor sits before the first row, so moveToNext alone walks all rows.
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		commitTx(context);
		return result;
	}
}
