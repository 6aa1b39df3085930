/*
 * Logs step counts with their timestamp and filtering value, and turns stored rows into JSON
 * objects, tagged with a sync source when one is given. Reports itself as not prunable.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This table logs all steps that were received
 */
public class StepsLoggingTable extends BaseTableHandler implements Prunable{
	private static StepsLoggingTable instance = null;

	public static StepsLoggingTable getInstance(){
		if(instance == null){
			instance = new StepsLoggingTable();
		}
		return instance;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	@Override
	protected String getTableName() {
		return "table_steps_logging";
	}

	@Override
	public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource syncSource){

		JSONObject json = null;
		try {
			json = new JSONObject();

			// The JSON timestamp is the stored value divided by 1000, e.g. 1700000 becomes 1700.
			long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			int stepCount = cursor.getInt(cursor.getColumnIndex("steps_count"));
			int stepsFiltering = cursor.getInt(cursor.getColumnIndex("steps_filtering"));
			json.put("timestamp", timestamp/1000L); // millis to sec
			
			json.put("steps", stepCount);
			json.put("filterApplied", stepsFiltering);
			
			if(syncSource != null) {
				json.put("syncSource", syncSource);
			}
			
		} catch (JSONException e) {
			// Any failure while building returns null rather than a partial object, so callers
			// must handle a null result.
			e.printStackTrace();

			json = null;
		}
		
		return json;
	}
	
	/*=******************************
	 * Access the DB
	 ********************************/
	
	/**
	 * insert steps data into the database
	 * @param timestamp - unix time stamp
	 * @param steps - number of steps made
	 */
	public void insertSteps(Context context, long timestamp, int steps, int stepsFiltering) {
		ContentValues cv = new ContentValues();

		cv.put("steps_count", steps);
		// Stored exactly as given; the division by 1000 happens only when rows are read back in
		// cursorToJson.
		cv.put("timestamp", timestamp);
		cv.put("steps_filtering", stepsFiltering);
		
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(getTableName(), null, cv);
		commitTx(context);
	}

	/**
	 * We don't delete data from this table
	 */
	@Override
	public boolean isPrunable(Context context) {
		return false;
	}
}
