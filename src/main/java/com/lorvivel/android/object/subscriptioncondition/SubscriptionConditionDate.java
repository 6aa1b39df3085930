/*
 * Range condition tagged "date", whose start and end are read by the SubscriptionConditionRange
 * parent. toString passes them, with "whenever", to DateRangeFormatter to build readable text.
 */
package com.lorvivel.android.object.subscriptioncondition;

import com.lorvivel.sync.DateRangeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionConditionDate extends SubscriptionConditionRange {

    public SubscriptionConditionDate(JSONObject json) throws JSONException {
        super(json);
    }

    public SubscriptionConditionDate() {
        super();
    }

    @Override
    public String getTypeName() {
        return "date";
    }

    @Override
    public String toString() {
        return DateRangeFormatter.describeDateRange(start, end, "whenever");
    }
}
