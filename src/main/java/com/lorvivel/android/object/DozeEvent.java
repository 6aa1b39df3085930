package com.lorvivel.android.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stay in (or wake from) the device's idle mode, as stored in the device_idle table and sent with
 * the channels sync. Times are given in milliseconds and written in seconds; an end of 0 means not
 * known.
 */
public class DozeEvent {
    public long startTime;
    public long endTime;
    public boolean deviceIdleMode;

    public DozeEvent(long startTime, long endTime, boolean deviceIdleMode) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceIdleMode = deviceIdleMode;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("startTimestamp", startTime / 1000);
            json.put("endTimestamp", endTime / 1000);
            json.put("deviceIdleMode", deviceIdleMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
