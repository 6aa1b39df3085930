/*
 * Stores doze events as JSON text in one column of device_idle and returns them as a JSONArray for
 * sync, optionally tagging each item with its sync source. Inserts and the full clear each run
 * between beginTx and commitTx from BaseTableHandler; the read does not. Callers use the singleton
 * from getInstance, and the table reports MEDIUM priority.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DozeEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdleTable extends BaseTableHandler {

    private static DeviceIdleTable instance = null;

    public static DeviceIdleTable getInstance() {
        if (instance == null) {
            instance = new DeviceIdleTable();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.MEDIUM;
    }

    @Override
    protected String getTableName() {
        return "device_idle";
    }

    public void insertIdleEvent(Context context, DozeEvent dozeEvent) {
        ContentValues values = new ContentValues();
        // The whole event is kept as the text of dozeEvent.toJson(), so the fields that JSON holds
        // can change without a change to the table's columns.
        values.put("column_json_bundle", dozeEvent.toJson().toString());
        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
        commitTx(context);
    }

    public JSONArray readIdleEvents(Context context, Consts.SyncSource syncSource) {
        JSONArray idleList = new JSONArray();
        SQLiteDatabase database = DatabaseManager.getInstance(context).getDatabase();
        Cursor cursor = database.query(getTableName(), null, null, null, null, null, null);

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty array is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try {
                JSONObject item = new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle")));
                // With a null syncSource, each item is returned exactly as stored.
                if (syncSource != null) {
                    item.put("syncSource", syncSource);
                }
                idleList.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return idleList;
    }

    public void clearIdleEvents(Context context)
    {
        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), null, null);
        commitTx(context);
    }
}
