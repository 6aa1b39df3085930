/*
 * A plain holder of one detected event's fields, set and read through paired accessors with no
 * checks.
 */
package com.lorvivel.sync;

import java.util.Map;

/**
 * One occurrence of a detected event: its code and name, the node it concerns, its confidence, its
 * time in seconds and its metadata.
 */
public class EventRecord {
    private String eventCode;
    private String name;
    private String nodeId;
    /**
     * No range is enforced here, so any double is kept as set.
     */
    private double confidence;
    /**
     * Seconds, not millis: 1,700,000,000,000 ms is stored as 1,700,000,000.
     */
    private long timestamp;
    /**
     * Null until set, and the getter returns this same map rather than a copy.
     */
    private Map<String, Object> metadata;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
