/*
 * Records miscellaneous device events. Each row holds a time in seconds, the event type, the
 * collection that type maps to, and an optional JSON value. getInstance fills the static
 * type-to-collection map; the insert methods assign a collection through getCollectionFor.
 * getSummaries and deleteInRange work one collection at a time through whereClause. cursorToJson
 * turns a row back into JSON, parsing the stored value as an object.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DataBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiscEventTable extends BaseTableHandler {
	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}
	
	private static MiscEventTable instance = null;
	
	/**
	 * Fills the static type-to-collection map and the collection list. Until this has run,
	 * getCollectionFor returns defaultCollection for every type and getSummaries finds no
	 * collections. Synchronized, so no caller sees the instance before both are filled.
	 */
	public static synchronized MiscEventTable getInstance()
	{
		if (instance == null) {
			synchronized (lock) {
				instance = new MiscEventTable();
				// Steps through the array two entries at a time; i=0 maps "ACL_CONNECTED" to
				// "connected_bts". An odd trailing entry would be ignored by the length-1 bound.
				for (int i = 0; i < eventCollectionPairs.length - 1;i+=2)
				{
					collectionsByType.put(eventCollectionPairs[i], eventCollectionPairs[i+1]);
				}
				// Keeps each collection name once; with the current pairs that gives 9 names, in
				// HashMap value order rather than array order.
				for (String collection : collectionsByType.values()) {
					if (!collectionNames.contains(collection)) {
						collectionNames.add(collection);
					}
				}
			}
		}
		return instance;
	}

	@Override
	protected String getTableName() {
		return "misc_events";
	}
	
	@Override
	public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource source) {
		JSONObject ret = new JSONObject();
		
		try {
			
			// If event_value is not valid JSON, the exception leaves the timestamp and event_type
			// already put, so the row is returned without a value.
			ret.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
			ret.put("event_type", cursor.getString(cursor.getColumnIndex("event_type")));
			int idx = cursor.getColumnIndex("event_value");
			if (!cursor.isNull(idx)) {
				JSONObject data = new JSONObject(cursor.getString(idx));
				ret.put("event_value", data);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	@Override
	public String getGroupByColumn() {
		return null;
	}
	
	@Override
	protected String whereClause(String eventCollection)
	{
		// Builds a literal equality filter on event_collection; the name is placed inside single
		// quotes as it stands.
		return "event_collection = '" + eventCollection + "'";
	}
	
	public void insertEvent(String eventType, JSONObject eventValue, Context context)
	{
		ContentValues values = toValues(eventType, eventValue);
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);
	}
	
	public void insertEventAt(String eventType, JSONObject eventValue, Context context, long timestamp)
	{
		ContentValues values = toValuesAt(eventType, eventValue, timestamp);
		beginTx(context);
		DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
		commitTx(context);
	}

	private ContentValues toValues(String eventType, JSONObject eventValue) {
		ContentValues retContentValues = new ContentValues();
		
		// Stores whole seconds; integer division truncates, so 5999 ms becomes 5.
		retContentValues.put("timestamp", (System.currentTimeMillis()) / 1000);
		retContentValues.put("event_type", eventType);
		retContentValues.put("event_collection", getCollectionFor(eventType));
		if (eventValue != null) {
			retContentValues.put("event_value", eventValue.toString());
		}

		return retContentValues;
	}
	
	private ContentValues toValuesAt(String eventType, JSONObject eventValue, long timestamp) {
		ContentValues retContentValues;
		
		// A zero or negative timestamp falls back to the current time. A positive one is stored
		// unchanged, without the division by 1000 that toValues applies.
		if (timestamp <= 0) {
			retContentValues = toValues(eventType, eventValue);
		} else {
			retContentValues = new ContentValues();
			retContentValues.put("timestamp", timestamp);
			retContentValues.put("event_type", eventType);
			retContentValues.put("event_collection", getCollectionFor(eventType));
			if (eventValue != null) {
				retContentValues.put("event_value", eventValue.toString());
			}
		}
		
		return retContentValues;
	}
	
	private static final HashMap<String, String> collectionsByType = new HashMap<String, String>();
	private static ArrayList<String> collectionNames = new ArrayList<String>();
	
	/**
	 * Declared above eventCollectionPairs because static fields initialize in textual order, and
	 * the array reads this value.
	 */
	private static String defaultCollection = "test_events";
	
	// Each event type is followed by the collection its events are stored in
	private static final String[] eventCollectionPairs = new String[]{
			"ACL_CONNECTED", "connected_bts",
			"ACL_DISCONNECTED", "connected_bts",
			"SCREEN_ON", "s_screen_states",
			"SCREEN_OFF", "s_screen_states",
			"ACTION_POWER_CONNECTED", "s_power_states",
			"ACTION_POWER_DISCONNECTED", "s_power_states",
			"gps_satellites", "s_gps_satellites",
			"gps_altitude", "s_gps_altitudes",
			"pressure", "s_pressures",
			"ambient_temperature", "s_temperatures",
			"battery_temperature", "s_temperatures",
			"intel_activity_recognition", "intel_activity_recognition",
            "headset", defaultCollection,
            "PHONE_STATE",defaultCollection,
            "NEW_OUTGOING_CALL",defaultCollection,
            "intel_audio_classification",defaultCollection
	};
	
	private static final Object lock = new Object();

	/**
	 * An unknown type maps to defaultCollection. eventType must be non-null once the map has
	 * entries, since equals is called on it.
	 */
	private String getCollectionFor(String eventType) {
		synchronized (collectionsByType) {
			for (Map.Entry<String, String> entry : collectionsByType.entrySet()) {
				if (eventType.equals(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return defaultCollection;
	}
	
	public Map<String, DataBatch> getSummaries(Context context)
	{
		Map<String, DataBatch> summaries = new Hashtable<String, DataBatch>();
		
		// One readBatch per known collection; collections for which readBatch returns null are
		// left out of the map.
		for (int i=0;i<collectionNames.size();i++) {
			DataBatch summary = readBatch(context, collectionNames.get(i), null);
			if (summary != null)
				summaries.put(collectionNames.get(i), summary);
		}
		
		return summaries;
	}
	
	public void deleteInRange(Context context, String collectionName, long from, long to)
	{
		// The same combined time-range and collection clause is used for both iterateRows calls
		// and for the delete itself.
		String whereClause = timeRangeWhere(from, to) + " AND " + whereClause(collectionName);
		iterateRows(context, whereClause);
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.delete(getTableName(), whereClause , null);
		commitTx(context);
		iterateRows(context, whereClause);
	}
}
