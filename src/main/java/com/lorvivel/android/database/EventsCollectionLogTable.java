/*
 * Logs collection events in events_collection_log with their times stored in seconds and
 * server_status set to 0, and later changes that status for rows matching a timestamp. Both writes
 * run between beginTx and commitTx. The table reports HIGH_NEVER_ERASE priority.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.object.CollectionEvent;

public class EventsCollectionLogTable extends BaseTableHandler {

    private static EventsCollectionLogTable instance = null;

    public static EventsCollectionLogTable getInstance() {
        if (instance == null) {
            instance = new EventsCollectionLogTable();
        }
        return instance;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    @Override
    protected String getTableName() {
        return "events_collection_log";
    }

    public void insertLog(Context context, CollectionEvent event) {
        ContentValues values = new ContentValues();

        // timestamp is kept as is when detectionTimestamp is positive and divided by 1000
        // otherwise; for example, timestamp 5000 with detectionTimestamp 0 is stored as 5. The
        // detection and received times are always divided.
        long timestamp = event.detectionTimestamp > 0 ? event.timestamp : event.timestamp / 1000;
        values.put("timestamp", timestamp);
        values.put("event_name", event.eventName);
        values.put("detection_timestamp", event.detectionTimestamp / 1000);
        values.put("received_timestamp", event.receivedTimestamp / 1000);
        values.put("server_status", 0);

        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().insert(getTableName(), null, values);
        commitTx(context);
    }

    public void updateServerStatus(Context context, long eventTime, int serverStatus) {

        // Matches every row with exactly this timestamp, so eventTime must be in the stored units,
        // and all rows sharing that value are updated together.
        String where = "timestamp = " + eventTime;

        ContentValues values = new ContentValues();
        values.put("server_status", serverStatus);

        beginTx(context);
        DatabaseManager.getInstance(context).getDatabase().update(getTableName(), values, where, null);
        commitTx(context);
    }
}
