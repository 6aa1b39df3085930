/*
 * Stand-in for an event reported by the Ratatouille engine (the maker's native library, not
 * served) through RatatouilleClientCallback.notifyEvent. Timestamp in seconds; metadata values are
 * strings, or JSON objects for a node ("to").
 */
package com.lorvivel.ratatouille;

import java.util.Map;

public class RatatouilleEvent {
    private final String eventCode;
    private final String name;
    private final double confidence;
    private final long timestamp;
    private final Map<String, Object> metadata;

    RatatouilleEvent(String eventCode, String name, double confidence, long timestampSeconds, Map<String, Object> metadata) {
        this.eventCode = eventCode;
        this.name = name;
        this.confidence = confidence;
        this.timestamp = timestampSeconds;
        this.metadata = metadata;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getName() {
        return name;
    }

    public double getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return eventCode + " " + name + " " + timestamp + " " + metadata;
    }
}
