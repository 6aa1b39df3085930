package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This table holds the running mode start or stop, according to the user's
 * activities
 * */

public class RunningModeTable extends BaseTableHandler implements Prunable{
	private static RunningModeTable instance = null;

	public static RunningModeTable getInstance() {
		if (instance == null) {
			instance = new RunningModeTable();
		}
		return instance;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}

	@Override
	protected String getTableName() {
		return "running_mode";
	}

	/**
	 * sample of the json object built from a row
	 * {"activityType": "running", "state": "start", "timestamp": 12364245}
	 */
	@Override
	public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource syncSource){
		JSONObject json = null;
		try {
			json = new JSONObject();

			json.put("activityType", "running");
			json.put("state", cursor.getString(cursor.getColumnIndex("mode")));
			json.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));
			
			if (syncSource != null) {
				json.put("syncSource", syncSource);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	/*=******************************
	 * Add data to the DB
	 ********************************/
	/*
	 * This function is used to store a running mode change
	 * @param timestamp - the time when the sampling occured, in millis
	 * @param isRunning - when true the mode referred to a running mode
	 * when false - it is not running 
	 * 	*/
	public void insertMode(Context context, long timestamp, boolean isRunning) {
		ContentValues cv = toContentValues(timestamp, isRunning);

		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		db.insert(getTableName(), null, cv);
		commitTx(context);
	}
	
	private ContentValues toContentValues(long timestamp, boolean isRunning) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", timestamp/1000L);
		if(isRunning) {
			cv.put("mode", "start");
		}
		else {
			cv.put("mode", "stop");
		}
		return cv;
	}
	
	/**
	 * We don't delete data from this table
	 */
	@Override
	public boolean isPrunable(Context context) {
		return false;
	}
}
