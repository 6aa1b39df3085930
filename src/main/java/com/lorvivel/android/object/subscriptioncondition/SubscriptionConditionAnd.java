package com.lorvivel.android.object.subscriptioncondition;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Met when all of its child conditions are met; fromJson selects it for type "and".
 */
public class SubscriptionConditionAnd extends CompositeSubscriptionCondition {

    public SubscriptionConditionAnd(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getTypeName() {
        return "and";
    }

    @Override
    public String toString() {
        return TextUtils.join(" and ", conditions);
    }
}
