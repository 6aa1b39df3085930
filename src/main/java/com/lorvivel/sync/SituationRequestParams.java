package com.lorvivel.sync;

/**
 * The time (epoch seconds) a situation is asked for, and whether its details (place, activity)
 * come with it.
 */
public class SituationRequestParams {
    final long timestamp;
    final boolean details;

    public SituationRequestParams(long timestamp, boolean details) {
        this.timestamp = timestamp;
        this.details = details;
    }
}
