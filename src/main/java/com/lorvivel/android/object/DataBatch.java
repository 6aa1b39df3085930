package com.lorvivel.android.object;

import org.json.JSONArray;

/**
 * Rows read from one table for one sync request, with the timestamps of the first and the last row
 * (in the table's own units), which the caller later hands back to delete or mark that range.
 */
public class DataBatch {
    public long startTime;
    public long endTime;
    public JSONArray data;

    public DataBatch(long startTime, long endTime, JSONArray data) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = data;
    }
}
