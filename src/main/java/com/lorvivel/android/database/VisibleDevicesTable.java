/*
 * Reads rows of visible_devices_in_network, whose location_json_data column holds a JSON object,
 * and returns each row as that object tagged with the sync source. The table reports LOW priority.
 * As a Prunable listed in SyncHelper.getHandlers, it always answers not prunable, so it never
 * makes shouldSync true.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class VisibleDevicesTable extends BaseTableHandler implements Prunable {

    private static VisibleDevicesTable instance = null;

    public static VisibleDevicesTable getInstance() {
        if (instance == null) {
            instance = new VisibleDevicesTable();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    protected String getTableName() {
        return "visible_devices_in_network";
    }

    /**
     * @param cursor      row cursor
     * @param syncSource source which requested the sync
     * @return row as json
     */
    @Override
    public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource syncSource) {
        JSONObject json = null;
        try {
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("location_json_data")));
            json.put("syncSource", syncSource);
        } catch (JSONException e) {
            // If the column text is not valid JSON, the row is returned as null.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean isPrunable(Context context) {
        return false;
    }
}
