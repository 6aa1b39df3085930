package com.lorvivel.android.object.subscriptioncondition;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Met when any one of its child conditions is met; fromJson selects it for type "or".
 */
public class SubscriptionConditionOr extends CompositeSubscriptionCondition {

    public SubscriptionConditionOr(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getTypeName() {
        return "or";
    }

    @Override
    public String toString() {
        return TextUtils.join(" or ", conditions);
    }
}
