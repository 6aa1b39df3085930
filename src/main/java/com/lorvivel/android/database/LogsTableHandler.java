/*
 * Keeps log entries (millisecond timestamp, category name, source, content) in the logs table.
 * readRecentLogs returns the oldest entries as JSON, in ascending order, up to 500 plus any that
 * tie on the last timestamp. deleteBatch then removes rows by the timestamp range of such an
 * array. deleteOlderThanWeek prunes by age.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsTableHandler extends BaseTableHandler {

    private static LogsTableHandler instance = null;

    public static LogsTableHandler getInstance() {
        if (instance == null) {
            instance = new LogsTableHandler();
        }
        return instance;
    }

    @Override
    protected Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public String getTableName() {
        return "logs";
    }

    @Override
    public JSONObject cursorToJson(Cursor c, Consts.SyncSource source) {
        JSONObject data = new JSONObject();
        try {
            data.put("timestamp", c.getLong(c.getColumnIndex("timestamp")));
            data.put("category", c.getString(c.getColumnIndex("category")));
            data.put("source", c.getString(c.getColumnIndex("source")));
            data.put("content", c.getString(c.getColumnIndex("content")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void addLog(Context context, Category category, String source, String content) {
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        // Stored as the enum constant's name, so it reads back as, for example, "DebugLog".
        values.put("category", category.name());
        values.put("source", source);
        values.put("content", content);
        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
        commitTx(context);
    }

    public void deleteOlderThanWeek(Context context) {
        // 1000*60*60*24*7 = 604,800,000 ms, which fits in an int (at most 2,147,483,647). This
        // delete runs without the transaction helpers.
        String where = "timestamp <= " + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7));
        DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), where, null);
    }

    public void deleteBatch(Context context, JSONArray logs) {
        if (logs != null && logs.length() > 0) {
            try {
                // Takes the first and last entries as the range bounds, so the array must be in
                // ascending timestamp order, as readRecentLogs returns it. For example, 100 and
                // 250 delete every row from 100 to 250 inclusive. A missing timestamp reads as 0
                // through optLong.
                String where = "timestamp >= " + ((JSONObject) logs.get(0)).optLong("timestamp") + " AND timestamp <= " + ((JSONObject) logs.get(logs.length() - 1)).optLong("timestamp");
                beginTx(context);
                DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), where, null);
                markTxSuccessful(context);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                endTx(context);
            }

        }
    }

    public JSONArray readRecentLogs(Context context) {
        JSONArray data = new JSONArray();
        beginTx(context);
        // Groups by getGroupByColumn(), which groups nothing here. Returns the oldest 500 in
        // ascending order, and those sharing the last one's timestamp, which deleteBatch removes too.
        Cursor c = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, null, null, getGroupByColumn(), null, "timestamp", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Index 499 is the 500th entry. Any entry added after it shares its timestamp, so
            // comparing against it is the same as comparing against the latest entry.
            if (data.length() >= 500 && c.getLong(c.getColumnIndex("timestamp")) != data.optJSONObject(499).optLong("timestamp")) {
                break;
            }
            JSONObject entry = new JSONObject();
            try {
                entry.put("timestamp", c.getLong(c.getColumnIndex("timestamp")));
                entry.put("category", c.getString(c.getColumnIndex("category")));
                entry.put("source", c.getString(c.getColumnIndex("source")));
                entry.put("content", c.getString(c.getColumnIndex("content")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data.put(entry);
            c.moveToNext();
        }
        c.close();
        commitTx(context);
        return data;
    }

    public enum Category {
        Info,
        StorageInfo,
        Steps,
        DebugLog,
        InstalledApps,
    }

}
