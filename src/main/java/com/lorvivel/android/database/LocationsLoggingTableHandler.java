/*
 * Stores location fixes as JSON text, with a millisecond timestamp column and a synced_with_server
 * flag. The inherited readBatch reads only unsynced rows, grouped by the JSON text so that
 * identical fixes appear once. markSynced flags a batch's timestamp range afterwards. isPrunable
 * reports whether the oldest row is older than the configured age limit, and deleteOlderThanDay
 * removes rows more than 24 hours old whether synced or not.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Build;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.LorvivelManager;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsLoggingTableHandler extends BaseTableHandler implements Prunable {

    private static LocationsLoggingTableHandler instance = null;

    public static LocationsLoggingTableHandler getInstance() {
        if (instance == null) {
            instance = new LocationsLoggingTableHandler();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected String getTableName() {
        return "location_loging";
    }

    @Override
    public JSONObject cursorToJson(Cursor c, Consts.SyncSource source) {
        JSONObject json = null;
        try {
            // A cursor with no rows gives a null entry.
            if (c == null || c.getCount() <= 0) {
                return null;
            }
            String jsonStr = c.getString(c.getColumnIndex("location_json_data"));
            json = new JSONObject(jsonStr);
            if (source != null) json.put("syncSource", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String getGroupByColumn() {
        // Rows whose JSON text is identical collapse into one entry of the batch.
        return "location_json_data";
    }

    @Override
    protected String whereClause(String collectionName) {
        // Only unsynced rows are returned. collectionName is ignored.
        return "synced_with_server = 'no'";
    }

    /**
     * The JSON keeps the timestamp in seconds, while the column keeps milliseconds.
     * elapsed_realtime_nanos is added only on API 17 and later. A JSONException makes this return
     * null.
     */
    private ContentValues buildValues(Context context, Location location, LocationSource source) {
        ContentValues values = new ContentValues();
        try {
            JSONObject data = new JSONObject();
            data.put("lon", location.getLongitude());
            data.put("lat", location.getLatitude());
            data.put("alt", location.getAltitude());
            data.put("battery", NetworkUtils.getBatteryLevel(context));
            data.put("horisontal_accuracy", location.getAccuracy());
            data.put("provider", location.getProvider());
            data.put("application", LorvivelManager.getInstance().getAppName(context));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                data.put("elapsed_realtime_nanos", location.getElapsedRealtimeNanos());
            }
            data.put("bearing", location.getBearing());
            data.put("speed", location.getSpeed());
            data.put("timestamp", location.getTime() / 1000);
            data.put("timezone", TimeZone.getDefault().getID());
            // The offset in milliseconds is divided by -3,600,000, which gives hours with the sign
            // flipped. For example, UTC+2 (7,200,000 ms) gives -2.0.
            data.put("utc_offset", TimeZone.getDefault().getOffset(location.getTime()) / (-1 * 60 * 60 * 1000d));
            data.put("source", source);
            values.put("location_json_data", data.toString());
            values.put("timestamp", location.getTime());
        } catch (JSONException e) {
            values = null;
        }
        return values;
    }

    public int insertLocation(Context context, Location location, LocationSource source) {
        ContentValues values = buildValues(context, location, source);
        beginTx(context);
        // insert returns the new row id, or -1 on error. The result is narrowed to int.
        int res = (int) DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
        commitTx(context);
        return res;
    }

    /**
     * Compiled on first use against the database current at that time, then reused.
     */
    private SQLiteStatement minTimestampStatement;

    public long oldestTimestamp(Context context) {
        if (minTimestampStatement == null) {
            minTimestampStatement = DatabaseManager.getInstance(context).getDatabase().compileStatement("SELECT MIN(timestamp) FROM " + getTableName());
        }
        long timestamp = minTimestampStatement.simpleQueryForLong();
        // A result of 0 is treated as now, so the age comes out as 0 and isPrunable returns false.
        if (timestamp == 0) return System.currentTimeMillis();
        return timestamp;
    }

    @Override
    public boolean isPrunable(Context context) {
        long oldestTimestamp = oldestTimestamp(context);
        // Compared in milliseconds against oldestLocationAgeLimit from the LorvivelManager config.
        return System.currentTimeMillis() - oldestTimestamp > LorvivelManager.getInstance().getConfig().oldestLocationAgeLimit;
    }

    public int deleteOlderThanDay(Context context) {
        // 1000*60*60*24 = 86,400,000 ms, which fits in an int. Rows at or before that point are
        // deleted regardless of the synced flag.
        String where = "timestamp <= '" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24)) + "'";
        beginTx(context);
        int res = DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), where, null);
        commitTx(context);
        return res;
    }

    public int markSynced(Context context, long firstTimestamp, long lastTimestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("synced_with_server", "yes");
        beginTx(context);
        // Uses the same inclusive range as deleteRange, so every row from firstTimestamp to
        // lastTimestamp is flagged "yes".
        int res = DatabaseManager.getInstance(context).getDatabase().update(getTableName(), contentValues, timeRangeWhere(firstTimestamp, lastTimestamp), null);
        commitTx(context);
        return res;
    }

    /**
     * Recorded in each fix's JSON under "source".
     */
    public enum LocationSource {
        continuous,
        onDemand,
        otherApps,
        none
    }

}
