/*
 * Stores subscriptions, one row per lorvivel id, with their condition and metadata serialized as
 * JSON, plus one row per metadata entry in subscription_metadatas. saveSubscription replaces a
 * stored row: it reads the old row's last-notification time and appearance count, deletes the row,
 * then inserts the new one with those values carried forward and the count raised by one.
 * getSubscription and readSubscription rebuild a Subscription from a row, including its condition
 * and metadata map.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.object.subscriptioncondition.SubscriptionCondition;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Holds the subscriptions
 * 
 */
public class SubscriptionsTable extends BaseTableHandler {
	private static SubscriptionsTable instance = null;

	/**
	 * Lazily created single instance; the constructor is private, so this is the only way to
	 * obtain one.
	 */
	public static SubscriptionsTable getInstance() {
		if (instance == null) {
			instance = new SubscriptionsTable();
		}
		return instance;
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH_NEVER_ERASE;
	}

	private SubscriptionsTable() {
	}

	@Override
	protected String getTableName() {
		return "subscriptions";
	}

	/**
	 * Each of these helpers runs its own getSubscription query, and a missing row yields 0.
	 */
	private int getSumAppearances(Context context, String lorvivelId) {
		Subscription subscription = getSubscription(context, lorvivelId);
		return subscription != null ? subscription.sumAppearances : 0;
	}

	private long getLastNotificationSeen(Context context, String lorvivelId) {
		Subscription subscription = getSubscription(context, lorvivelId);
		return subscription != null ? subscription.lastNotificationSeen : 0;
	}

	/**
	 * Save subscription in the database. The last notification seen and the
	 * sum of appearances of the stored subscription are kept
	 * 
	 * @param context
	 * @param subscription
	 */
	public void saveSubscription(Context context,
                                 Subscription subscription) {

		// These reads must come before deleteSubscription below, because once the row is gone both
		// would fall back to 0 and the history would be lost.
		int sumAppearances = getSumAppearances(context, subscription.lorvivelId);
		long lastNotificationSeen = getLastNotificationSeen(context,
				subscription.lorvivelId);
		deleteSubscription(context, subscription);
		ContentValues cv = toContentValues(subscription, lastNotificationSeen,
				sumAppearances);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(getTableName(), null, cv);
		final HashMap<String, Subscription.SubscriptionMetadata> metadata = subscription.metadata;
		// Each metadata entry is also written as its own row, linked to the subscription by its
		// lorvivel id.
		for (String metadataName : metadata.keySet()) {
			Subscription.SubscriptionMetadata subscriptionMetadata = metadata
					.get(metadataName);
			ContentValues metadataCv = toMetadataValues(subscription,
					subscriptionMetadata);
			db.insert("subscription_metadatas",
					null, metadataCv);
		}
	}

	/**
	 * subscription_id holds the subscription's lorvivel id and event_definition_lorvivel_id holds
	 * its resourceId.
	 */
	private ContentValues toMetadataValues(
			Subscription subscription,
			Subscription.SubscriptionMetadata subscriptionMetadata) {
		ContentValues cv = new ContentValues();
		cv.put("nodeName",
				subscriptionMetadata.nodeName);
		cv.put("node_id", subscriptionMetadata.nodeId);
		cv.put("metadata_name",
				subscriptionMetadata.metadataName);
		cv.put("subscription_id",
				subscription.lorvivelId);
		cv.put("event_definition_lorvivel_id",
				subscription.resourceId);
		cv.put("subscriberId",
				subscription.subscriberId);
		cv.put("ownerId", subscription.ownerId);
		return cv;
	}

	public Subscription getSubscription(Context context, String id) {
		Subscription ret = null;
		String whereClause = "lorvivel_id = ?";

		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// The id is bound as a string argument; when no row matches, the loop never runs and null
		// is returned.
		Cursor c = db.query(getTableName(), null, whereClause,
				new String[] { String.valueOf(id) }, null,
				null, "updated_at DESC");

		c.moveToFirst();

		while (!c.isAfterLast()) {
			ret = readSubscription(c);

			c.moveToNext();
		}

		c.close();
		commitTx(context);

		return ret;
	}

	public void deleteSubscriptionById(Context context, String id) {

		String whereClause = "lorvivel_id = ?";
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Removes every row carrying that lorvivel id.
		db.delete(getTableName(), whereClause, new String[] { String.valueOf(id) });
		commitTx(context);
	}

	public void deleteSubscription(Context context,
			Subscription subscription) {
		// A null subscription is a no-op.
		if (subscription != null) {
			deleteSubscriptionById(context, subscription.lorvivelId);
		}
	}

	private ContentValues toContentValues(
			Subscription subscription, long lastNotificationSeen, int sumAppearances) {
		ContentValues cv = new ContentValues();
		cv.put("ownerId",
				subscription.ownerId);
		cv.put("ownerType", subscription.ownerType);
		cv.put("subscriberType",
				subscription.subscriberType);
		cv.put("subscriberId",
				subscription.subscriberId);
		cv.put("resourceId", subscription.resourceId);
		cv.put("resourceType", subscription.resourceType);
		cv.put("lorvivel_id", subscription.lorvivelId);
		cv.put("note", subscription.note);
		// The boolean is stored as 1 or 0, and readSubscription treats any value above 0 as muted.
		cv.put("mute", subscription.mute ? 1 : 0);
		cv.put("created_at", subscription.createdAt);
		cv.put("updated_at", subscription.updatedAt);
		cv.put("state", subscription.state);
		cv.put("source", subscription.source);
		cv.put("adaptive_message",
				subscription.adaptiveMessage);
		// A condition that fails to serialize is printed and its column left out, so the row is
		// still saved.
		try {
			if (subscription.condition != null) {
				cv.put("column_condition",
						subscription.condition.toJson().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The column name last_notificaiton_seen is spelled this way in both writer and reader,
		// and the two must stay identical.
		cv.put("last_notificaiton_seen",
				lastNotificationSeen);
		// Example: a stored row with sum_appearances 3 is replaced by one with 4; a first save
		// finds no row, so 0 becomes 1.
		cv.put("sum_appearances",
				sumAppearances + 1);
		final HashMap<String, Subscription.SubscriptionMetadata> metadata = subscription.metadata;
		// Metadata is also kept as one JSON object keyed by metadata name, each value the entry's
		// own toJson. An entry that fails to add is skipped, and a null map leaves the column out.
		if (metadata != null) {
			JSONObject json = new JSONObject();
			for (String metadataName : metadata.keySet()) {
				Subscription.SubscriptionMetadata subscriptionMetadata = metadata
						.get(metadataName);
				JSONObject metadataJson = subscriptionMetadata.toJson();
				try {
					json.put(metadataName, metadataJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cv.put("column_json_bundle", json.toString());
		}
		return cv;
	}

	private Subscription readSubscription(Cursor c) {
		Subscription subscription = new Subscription();
		subscription.ownerId = c.getString(c
				.getColumnIndex("ownerId"));
		subscription.ownerType = c.getString(c
				.getColumnIndex("ownerType"));
		subscription.subscriberType = c
				.getString(c
						.getColumnIndex("subscriberType"));
		subscription.subscriberId = c.getString(c
				.getColumnIndex("subscriberId"));
		subscription.lorvivelId = c.getString(c
				.getColumnIndex("lorvivel_id"));
		subscription.resourceId = c.getString(c
				.getColumnIndex("resourceId"));
		subscription.mute = c.getInt(c
				.getColumnIndex("mute")) > 0;
		subscription.note = c.getString(c
				.getColumnIndex("note"));
		subscription.resourceType = c.getString(c
				.getColumnIndex("resourceType"));
		subscription.createdAt = c.getLong(c
				.getColumnIndex("created_at"));
		subscription.updatedAt = c.getLong(c
				.getColumnIndex("updated_at"));
		subscription.state = c.getString(c
				.getColumnIndex("state"));
		subscription.source = c.getString(c
				.getColumnIndex("source"));
		subscription.adaptiveMessage = c.getString(c
				.getColumnIndex("adaptive_message"));
		subscription.lastNotificationSeen = c
				.getLong(c
						.getColumnIndex("last_notificaiton_seen"));
		subscription.sumAppearances = c.getInt(c
				.getColumnIndex("sum_appearances"));
		// A null condition string, an empty JSON object or an unparsable value leaves
		// subscription.condition unset; errors are printed, not thrown.
		try {
			final String conditionStr = c
					.getString(c
							.getColumnIndex("column_condition"));
			if (conditionStr != null) {
				final JSONObject jsonObject = new JSONObject(conditionStr);
				if (jsonObject != null && jsonObject.length() > 0) {
					subscription.condition = SubscriptionCondition
							.fromJson(jsonObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String json = c.getString(c
				.getColumnIndex("column_json_bundle"));
		HashMap<String, Subscription.SubscriptionMetadata> metadata = new HashMap<String, Subscription.SubscriptionMetadata>();
		if (json != null) {
			try {
				final JSONObject jsonObject = new JSONObject(json);
				final Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Each key must map to a JSON object; a key whose value is not one is silently
					// dropped while the others are kept.
					try {
						final JSONObject metadataObject = jsonObject
								.getJSONObject(key);
						metadata.put(key, new Subscription.SubscriptionMetadata(
								metadataObject, key, subscription));
					} catch (JSONException e) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The map is never null: it is empty when the column is null or its JSON cannot be parsed.
		subscription.metadata = metadata;
		return subscription;
	}
}
