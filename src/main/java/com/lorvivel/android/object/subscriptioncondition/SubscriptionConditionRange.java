package com.lorvivel.android.object.subscriptioncondition;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition on a span of time, from "start" to "end" (epoch milliseconds); a missing bound is open.
 */
public abstract class SubscriptionConditionRange extends SubscriptionCondition {

    protected Date start;
    protected Date end;

    public SubscriptionConditionRange() {
    }

    public SubscriptionConditionRange(JSONObject json) throws JSONException {
        if (json.has("start")) {
            start = new Date(json.getLong("start"));
        }
        if (json.has("end")) {
            end = new Date(json.getLong("end"));
        }
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        if (start != null) {
            json.put("start", start.getTime());
        }
        if (end != null) {
            json.put("end", end.getTime());
        }
    }
}
