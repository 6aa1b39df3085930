/*
 * Stand-in for the Ratatouille engine's step-count channel data (the maker's native library, not
 * served). JSON fields: start, end (the counted interval, seconds), steps, timestamp (seconds).
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

public class MobileStepsChannelData extends ChannelData {
    private final long start;
    private final long end;
    private final int steps;
    private final long timestamp;

    public MobileStepsChannelData(long startSeconds, long endSeconds, int steps, long timestampSeconds) {
        this.start = startSeconds;
        this.end = endSeconds;
        this.steps = steps;
        this.timestamp = timestampSeconds;
    }

    @Override
    public JSONObject toJson() {
        return json("start", start, "end", end, "steps", steps, "timestamp", timestamp);
    }
}
