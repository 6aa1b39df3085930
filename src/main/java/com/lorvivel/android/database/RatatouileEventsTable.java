/*
 * Stores one row per detected event, combining fields of the event record with its definition's id
 * and display name, plus optional metadata as JSON.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.object.WrappedActionEventResponse;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sync.EventRecord;

import org.json.JSONObject;

public class RatatouileEventsTable extends BaseTableHandler {

	@Override
	public Priority getPriority() {
        return Priority.HIGH;
	}

	@Override
	protected String getTableName() {
		return "ratatouille_events";
	}

	private static RatatouileEventsTable instance = null;

	public static RatatouileEventsTable getInstance() {
		if (instance == null) {
			instance = new RatatouileEventsTable();
		}
		return instance;

	}

	public int insertEvent(Context context,
                           WrappedActionEventResponse eventResponse) {
		ContentValues cv = new ContentValues();
		EventDefinition eventDefinition = eventResponse.eventDefinition;
		EventRecord eventRecord = eventResponse.actionEventResponse;
		cv.put("timestamp",
				eventRecord.getTimestamp() * 1000L);
		cv.put("event_definition_lorvivel_id",
				eventDefinition.mLorvivelId);
		cv.put("event_code", eventRecord.getEventCode());
		cv.put("column_display_name", eventDefinition.mDisplayName);
		cv.put("confidence", eventRecord.getConfidence());
		
		JSONObject jsonObject = eventResponse.metadataToJson();
		
		// the metadata is stored only when there is any
		String jsonString = null;
		// A null from metadataToJson leaves jsonString null, so the column is still put, holding
		// SQL NULL.
		if(jsonObject != null){
			jsonString = jsonObject.toString();
			
		}
		cv.put("column_json_bundle", jsonString); 

		cv.put("node_id", eventRecord.getNodeId());
		beginTx(context);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// SQLiteDatabase.insert returns the new row id or -1 on failure; the long is narrowed to
		// int for the caller.
		int retcode = (int) db.insert(getTableName(), null, cv);
		commitTx(context);
		return retcode;
	}
}
