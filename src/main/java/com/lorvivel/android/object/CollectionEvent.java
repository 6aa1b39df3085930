/*
 * Holds one event's name, its three times and the server status, as the columns of an
 * events_collection_log row; it has no logic beyond the constructor.
 */
package com.lorvivel.android.object;

/**
 * A detected event as written to the events_collection_log table.
 */
public class CollectionEvent {
    public String eventName;
    public long timestamp;
    public long detectionTimestamp;
    public long receivedTimestamp;
    public int serverStatus;

    public CollectionEvent(String eventName, long timestamp, long detectionTimestamp, long receivedTimestamp, int serverStatus) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.detectionTimestamp = detectionTimestamp;
        this.receivedTimestamp = receivedTimestamp;
        this.serverStatus = serverStatus;
    }
}
