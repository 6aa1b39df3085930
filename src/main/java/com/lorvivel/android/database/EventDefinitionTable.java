/*
 * Stores event definitions and their parameters in two SQLite tables and rebuilds EventDefinition
 * objects from them. insertDefinition writes one definition row and then one event_params row per
 * parameter. parseDefinition reverses this: it reads the current definition row, decodes the JSON
 * permission and predefined-parameter columns, and runs a second query for the parameters.
 * getByEventId and getByLorvivelId check the shared map before querying; getByName, getAll and
 * getByParentId always query. Each database step sits between the base class's beginTx and
 * commitTx.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.EventDefinition.EventParam;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps event definitions in "events_definitions" and each definition's parameters in
 * "event_params", linked by the definition's lorvivel_id. One shared instance also holds a cache of
 * looked-up definitions.
 */
public class EventDefinitionTable extends BaseTableHandler {

	/**
	 * Holds entries from both getByEventId (keyed by event_id) and getByLorvivelId (keyed by
	 * lorvivel_id) in one map. Only clearCache empties it; inserts and clearTable leave it as it is.
	 */
	private HashMap<String, EventDefinition> definitionCache;
	
	@Override
	public Priority getPriority() {
		return Priority.HIGH_NEVER_ERASE;
	}
	
	private static EventDefinitionTable instance = null;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object, so all
	 * callers share one definition cache.
	 */
	public static EventDefinitionTable getInstance()
	{
		if (instance == null)
			instance = new EventDefinitionTable();
		return instance;
	}
	
	private EventDefinitionTable()
	{
		definitionCache = new HashMap<String, EventDefinition>();
	}
	
	public EventDefinition getByEventId(Context context, String eventId)
	{
        // A lookup that finds no row caches nothing, so an unknown id reaches the database on
        // every call.
        EventDefinition ed = definitionCache.get(eventId);
        if(ed == null) {
			String where = "event_id = ?";
			beginTx(context);
			SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
			// String.valueOf turns a null id into the text "null", so a null argument searches for
			// that literal value rather than failing.
			Cursor c = db.query(getTableName(), null, where, new String[]{String.valueOf(eventId)}, null, null, null);
			// Only the first matching row is used if several share an event_id.
			if (c.moveToFirst()) {
                ed = parseDefinition(context, c);
			}
			c.close();
			commitTx(context);
            if(ed != null) {
                definitionCache.put(eventId, ed);
            }
        }

		return ed;
	}
	
	/**
	 * Not cached, unlike the id lookups; returns null when no row has this name, otherwise the
	 * first match.
	 */
	public EventDefinition getByName(Context context, String name) {

		EventDefinition ret = null;

		String where = "name = ?";
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(getTableName(), null, where, new String[]{String.valueOf(name)}, null, null, null);
		if (c.moveToFirst()) {
			ret = parseDefinition(context, c);
		}
		c.close();
		commitTx(context);
		return ret;
	}
	
	/**
	 * Reads the row the cursor is on without moving it, so getAll and getByParentId can keep
	 * stepping through their cursor after each call.
	 */
	private EventDefinition parseDefinition(Context context, Cursor c)
	{
		EventDefinition ret = new EventDefinition();
		ret.mDescription = c.getString(c.getColumnIndex("column_description"));
		ret.mDuplicationAvoidenceTimespan = c.getInt(c.getColumnIndex("duplication_avoidence_timespan"));
		ret.mRelevancyTimespan = c.getInt(c.getColumnIndex("relevancy_timespan"));
		ret.mCode = c.getString(c.getColumnIndex("event_id"));
		ret.mName = c.getString(c.getColumnIndex("name"));
		ret.mDisplayName = c.getString(c.getColumnIndex("column_display_name"));
		ret.mThirdBodyNotificationText = c.getString(c.getColumnIndex("column_third_body_notification_text"));
		ret.mLorvivelId = c.getString(c.getColumnIndex("lorvivel_id"));
		ret.mDefaultNotificationText = c.getString(c.getColumnIndex("column_default_notification_text"));
		ret.mPushNotificationText = c.getString(c.getColumnIndex("column_push_notification_text"));
		ret.mEventType = c.getString(c.getColumnIndex("type"));
		ret.mParentEventLorvivelId = c.getString(c.getColumnIndex("parent_event_lorvivel_id"));
		
		// The column name matches the spelling used in toValues. Invalid JSON leaves
		// mAssociatedPermissions unset. Entries for which Permission.fromJson returns null are
		// dropped, so an array of 3 with one rejected entry gives a list of 2.
		String permissions = c.getString(c.getColumnIndex("permisisons"));
		if (permissions != null) {
			try {
				JSONArray jArray = new JSONArray(permissions);
	            ArrayList<Permission> tmpList = new ArrayList<Permission>();
				for (int i = 0; i < jArray.length(); i++) {
	                Permission perm = Permission.fromJson(jArray.getJSONObject(i));
	                if (perm != null) {
	                    tmpList.add(perm);
	                }

				}
				ret.mAssociatedPermissions = tmpList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String predefinedParams = c.getString(c.getColumnIndex("predefined_params"));
		// A null or empty column, or text that is not a JSON object, leaves mPredefinedParams
		// unset.
		if (!TextUtils.isEmpty(predefinedParams)) {
			try {
				ret.mPredefinedParams = new JSONObject(predefinedParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String eventLorvivelId = ret.mLorvivelId;
		ArrayList<EventParam> params = new ArrayList<EventParam>();

		// Parameters are matched on the definition's lorvivel_id, not its event_id.
		String where = "event_definition_lorvivel_id = ?";
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor crsr = db.query("event_params", null, where, new String[]{String.valueOf(eventLorvivelId)}, null, null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and mParams becomes an empty list, never null.
		crsr.moveToFirst();
		while (!crsr.isAfterLast()) {
			params.add(parseParam(crsr));
			crsr.moveToNext();
		}
		crsr.close();
		commitTx(context);
		
		ret.mParams = params;
		
		return ret;
	}
	
	/**
	 * Maps one event_params row back to an EventParam using the same column names toParamValues
	 * writes.
	 */
	private EventParam parseParam(Cursor crsr)
	{
		EventParam ret = new EventParam();
		ret.mEventDefinitionCode = crsr.getString(crsr.getColumnIndex("event_code"));
		ret.mEventDefinitionLorvivelId = crsr.getString(crsr.getColumnIndex("event_definition_lorvivel_id"));
		ret.mName = crsr.getString(crsr.getColumnIndex("name"));
		ret.mType = crsr.getString(crsr.getColumnIndex("type"));
		return ret;
	}

	@Override
	protected String getTableName() {
		return "events_definitions";
	}
	
	@Override
	public void clearTable(Context context)
	{
		super.clearTable(context);
		
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// A null where clause deletes every parameter row, so parameters are wiped together with
		// the definitions.
		db.delete("event_params", null, null);
		commitTx(context);
	}

	/**
	 * definition.mParams must be non-null for the loop, and mPredefinedParams must be non-null for
	 * toValues. The definition row and each parameter row are committed in separate transactions.
	 */
	public void insertDefinition(EventDefinition definition, Context context) {
		ContentValues definitionValues = toValues(definition);
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		beginTx(context);
		db.insert(getTableName(), null, definitionValues);
		commitTx(context);
		
		for (EventParam param : definition.mParams) {
			ContentValues paramsValues = toParamValues(param);
			beginTx(context);
			db.insert("event_params", null, paramsValues);
			commitTx(context);
		}
		
	}

	private ContentValues toParamValues(EventParam param) {
		ContentValues values = new ContentValues();
		// parseDefinition finds parameters through this column. It must equal the definition's
		// lorvivel_id or the parameter is never read back.
		values.put("event_definition_lorvivel_id", param.mEventDefinitionLorvivelId);
		values.put("event_code", param.mEventDefinitionCode);
		values.put("name", param.mName);
		values.put("type", param.mType);
		return values;
	}
	
	private ContentValues toValues(EventDefinition definition) {
		ContentValues values = new ContentValues();
		values.put("column_description",definition.mDescription);
		values.put("name",definition.mName);
		values.put("relevancy_timespan",definition.mRelevancyTimespan);
		values.put("duplication_avoidence_timespan",definition.mDuplicationAvoidenceTimespan);
		values.put("event_id",definition.mCode);
		values.put("column_display_name",definition.mDisplayName);
		values.put("column_third_body_notification_text",definition.mThirdBodyNotificationText);
		values.put("lorvivel_id",definition.mLorvivelId);
		values.put("column_default_notification_text",definition.mDefaultNotificationText);
		values.put("column_push_notification_text",definition.mPushNotificationText);
		values.put("type",definition.mEventType);
		values.put("parent_event_lorvivel_id",definition.mParentEventLorvivelId);
        // A null permission list is stored as an empty JSON array, which parseDefinition reads
        // back as an empty list.
        values.put("permisisons", permissionsToJson(definition.mAssociatedPermissions).toString());
		values.put("predefined_params", definition.mPredefinedParams.toString());
		return values;
		
	}
	
	private JSONArray permissionsToJson(ArrayList<Permission> perms){
		JSONArray out = new JSONArray();
		if(perms != null){
			for (Permission p : perms) {
				out.put(p.toJson());
			}
		}
		return out;
	}

	/**
	 * Each row triggers its own parameter query in parseDefinition, so 10 definitions cost 11
	 * queries. Nothing here goes into the cache.
	 */
	public ArrayList<EventDefinition> getAll(Context context) {
		ArrayList<EventDefinition> ret = new ArrayList<EventDefinition>();
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = db.query(getTableName(), null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ret.add(parseDefinition(context, c));
			c.moveToNext();
		}
		c.close();
		commitTx(context);
		return ret;
	}

	public ArrayList<EventDefinition> getByParentId(Context context, String eventLorvivelId) {

		ArrayList<EventDefinition> ret = new ArrayList<EventDefinition>();

		// LIKE makes % and _ in the argument act as wildcards, and SQLite's LIKE ignores case for
		// ASCII letters, so this can match more than an exact parent id.
		String where = "parent_event_lorvivel_id LIKE ?";
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor crsr = db.query(getTableName(), null, where, new String[]{String.valueOf(eventLorvivelId)}, null, null, null);

		crsr.moveToFirst();
		while (!crsr.isAfterLast()) {
			ret.add(parseDefinition(context, crsr));
			crsr.moveToNext();
		}
		crsr.close();
		commitTx(context);
		return ret;
	}

	/**
	 * Same lookup and caching as getByEventId, but by lorvivel_id, in the same map.
	 */
	public EventDefinition getByLorvivelId(Context context, String eventLorvivelId) {

        EventDefinition ed = definitionCache.get(eventLorvivelId);
        if(ed == null) {

			String where = "lorvivel_id = ?";
			beginTx(context);
			SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
			Cursor c = db.query(getTableName(), null, where, new String[]{String.valueOf(eventLorvivelId)}, null, null, null);
			if (c.moveToFirst()) {
                ed = parseDefinition(context, c);
			}
			c.close();
			commitTx(context);
            if(ed != null) {
                definitionCache.put(eventLorvivelId, ed);
            }
        }

		return ed;
	}

    /**
     * Drops entries made under both key kinds, so the next id lookups read fresh rows from the
     * database.
     */
    public void clearCache() {
        definitionCache.clear();
    }
}
