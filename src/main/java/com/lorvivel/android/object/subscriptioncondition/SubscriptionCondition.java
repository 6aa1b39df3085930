/*
 * Root of a small tree of conditions that is stored as JSON with a "type" tag. fromJson picks a
 * subclass by that tag, and toJson writes the tag from getTypeName before the subclass's
 * writeFields adds its own keys.
 */
package com.lorvivel.android.object.subscriptioncondition;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubscriptionCondition {

    /**
     * Tags are matched without regard to case. An unknown tag returns null, and a missing "type"
     * key throws JSONException.
     */
    public static SubscriptionCondition fromJson(JSONObject json) throws JSONException {
        String type = json.getString("type");

        SubscriptionCondition ret = null;

        if ("or".equalsIgnoreCase(type)) {
            ret = new SubscriptionConditionOr(json);
        } else if ("and".equalsIgnoreCase(type)) {
            ret = new SubscriptionConditionAnd(json);
        } else if ("date".equalsIgnoreCase(type)) {
            ret = new SubscriptionConditionDate(json);
        } else if ("day".equalsIgnoreCase(type)) {
            ret = new SubscriptionConditionDay(json);
        } else if ("time".equalsIgnoreCase(type)) {
            ret = new SubscriptionConditionTime(json);
        }
        return ret;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getTypeName());
        writeFields(json);
        return json;
    }

    /**
     * Leaf conditions keep this null; composite conditions return their children.
     */
    public ArrayList<SubscriptionCondition> getConditions() {
        return null;
    }

    public abstract String getTypeName();

    protected abstract void writeFields(JSONObject json) throws JSONException;
}
