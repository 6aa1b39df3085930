/*
 * Base for handlers of single SQLite tables. Subclasses give the table name and priority, and can
 * add row-to-JSON conversion, a WHERE filter and a GROUP BY column. readBatch reads rows in
 * timestamp order into a DataBatch that records the first and last timestamps read. deleteRange
 * removes rows by an inclusive timestamp range. Every database call is wrapped in the transaction
 * helpers, which catch and print exceptions instead of throwing them.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DataBatch;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseTableHandler {
    protected abstract String getTableName();

    /**
     * Null means the query has no GROUP BY.
     */
    public String getGroupByColumn() {
        return null;
    }

    public JSONObject cursorToJson(Cursor cursor, Consts.SyncSource source) {
        return null;
    }

    /**
     * Null selects every row. collectionName is only passed through for subclasses.
     */
    protected String whereClause(String collectionName) {
        return null;
    }

    protected String timeRangeWhere(long first, long last) {
        // Inclusive on both ends, with values quoted. For example, (100, 200) gives "timestamp >=
        // '100' AND timestamp <= '200'".
        return "timestamp >= '" + first + "' AND timestamp <= '" + last + "'";
    }

    public DataBatch readBatch(Context context, String collectionName, Consts.SyncSource source) {
        DataBatch batch = null;
        JSONArray data = new JSONArray();
        // Paired with commitTx after the cursor is closed. The read is committed in one step.
        beginTx(context);
        // The query passes getGroupByColumn() as GROUP BY and orders by timestamp. Rows sharing a
        // grouping value come back as one; by default nothing is grouped, since deleteRange
        // removes every row of the batch's range. The loop stops after 500 rows, past the rows
        // sharing the last timestamp, which that range holds too.
        Cursor c = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, whereClause(collectionName), null, getGroupByColumn(), null, "timestamp", null);
        c.moveToFirst();
        long firstTimestamp = 0;
        long lastTimestamp = 0;
        while (!c.isAfterLast()) {
            long currentTimestamp = c.getLong(c.getColumnIndex("timestamp"));
            // For example, if rows 499 to 503 all share timestamp T, the 500 kept rows reach 500
            // at T. The next T row still passes, and the loop stops at the first row after T.
            if (data.length() >= 500 && currentTimestamp != lastTimestamp) {
                break;
            }
            // 0 marks "not set yet", so a first row whose timestamp is 0 would be replaced by the
            // next row's timestamp.
            firstTimestamp = (firstTimestamp != 0) ? firstTimestamp : currentTimestamp;
            lastTimestamp = currentTimestamp;
            data.put(cursorToJson(c, source));
            c.moveToNext();
        }
        c.close();
        commitTx(context);
        // No matching rows gives null, not an empty batch.
        if (data.length() != 0) {
            batch = new DataBatch(firstTimestamp, lastTimestamp, data);
        }
        return batch;
    }

    public DataBatch readBatch(Context context, Consts.SyncSource source) {
        return readBatch(context, null, source);
    }

    public enum Priority {
        HIGH_NEVER_ERASE,
        HIGH,
        MEDIUM,
        LOW
    }

    protected abstract Priority getPriority();

    public void clearTable(Context context) {
        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), null, null);
        commitTx(context);
    }

    /**
     * Rows are deleted inside a transaction that is marked successful only if the delete does not
     * throw. endTx in finally ends it either way, so a failed delete is rolled back.
     */
    public void deleteRange(Context context, long startTime, long endTime) {
        String where = timeRangeWhere(startTime, endTime);
        iterateRows(context, where);
        try {
            beginTx(context);
            DatabaseManager.getInstance(context).getDatabase().delete(getTableName(), where, null);
            markTxSuccessful(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTx(context);
        }

        iterateRows(context, where);
    }

    protected void iterateRows(Context context, String where) {
        // Walks the matching rows inside a transaction without reading them
        Cursor c = null;
        try {
            beginTx(context);
            c = DatabaseManager.getInstance(context).getDatabase().query(getTableName(), null, where, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                c.moveToNext();
            }
            markTxSuccessful(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            endTx(context);
        }

    }

    /**
     * Each helper catches and prints any exception, so the caller carries on after a failed begin,
     * mark or end.
     */
    protected void beginTx(Context context) {
        try {
            DatabaseManager.getInstance(context).getDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void markTxSuccessful(Context context) {
        try {
            DatabaseManager.getInstance(context).getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void endTx(Context context) {
        try {
            DatabaseManager.getInstance(context).getDatabase().endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the transaction opened by beginTx as successful and ends it, which commits the work
     * done since beginTx.
     */
    protected void commitTx(Context context) {
        try {
            DatabaseManager.getInstance(context).getDatabase().setTransactionSuccessful();
            DatabaseManager.getInstance(context).getDatabase().endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
