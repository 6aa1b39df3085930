/*
 * Records named device state values with a whole-second timestamp and a source in device_state,
 * and turns each row back into a JSON object. insertState stamps the row with the current time and
 * writes it between beginTx and commitTx. cursorToJson and getGroupByColumn override
 * BaseTableHandler methods that shape and group rows read through that base class. The table
 * reports LOW priority.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateTable extends BaseTableHandler {

    private static DeviceStateTable instance = null;

    public static DeviceStateTable getInstance() {
        if (instance == null) {
            instance = new DeviceStateTable();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    protected String getTableName() {
        return "device_state";
    }

    @Override
    public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource syncSource) {
        JSONObject json = new JSONObject();

        // Column names here must match those written in buildStateValues; the JSON keys use
        // camelCase versions of them.
        long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String stateName = cursor.getString(cursor.getColumnIndex("state_name"));
        String stateValue = cursor.getString(cursor.getColumnIndex("state_value"));
        String source = cursor.getString(cursor.getColumnIndex("source"));

        try {
            json.put("timestamp", timeStamp);
            json.put("stateName", stateName);
            json.put("stateValue", stateValue);
            json.put("source", source);
        } catch (JSONException e) {
            // If a put fails, the partly filled object is still returned.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Grouping by second, name and value also orders the rows of one second by name and then
     * value, so the output order stays the same from one read to the next.
     */
    @Override
    public String getGroupByColumn() {
        return "timestamp, state_name, state_value";
    }

    public void insertState(Context context, String stateName, String stateValue, String source)
    {
        ContentValues vals = buildStateValues(stateName, stateValue, source);

        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, vals);
        commitTx(context);
    }

    private ContentValues buildStateValues(String stateName, String stateValue, String source)
    {
        ContentValues values = new ContentValues();
        // Milliseconds divided by 1000 give whole seconds; for example, 12345678 ms becomes 12345.
        // States inserted within the same second therefore share a timestamp and fall in the same
        // group.
        long now = System.currentTimeMillis() / 1000;
        values.put("timestamp", now);
        values.put("state_name", stateName);
        values.put("state_value", stateValue);
        values.put("source", source);
        return values;
    }
}
