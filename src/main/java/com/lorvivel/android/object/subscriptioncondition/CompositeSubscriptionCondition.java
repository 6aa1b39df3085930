/*
 * Base for conditions that combine child conditions. The JSON constructor rebuilds the children
 * from a "conditions" array through SubscriptionCondition.fromJson, and writeFields writes each
 * child back with its own toJson. The type tag each child writes is what lets fromJson rebuild it.
 */
package com.lorvivel.android.object.subscriptioncondition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CompositeSubscriptionCondition extends SubscriptionCondition {

    /**
     * Shared with callers through getConditions, which returns this list itself, so changes made
     * through it show up in the next toJson.
     */
    protected ArrayList<SubscriptionCondition> conditions = new ArrayList<SubscriptionCondition>();

    public CompositeSubscriptionCondition() {
    }

    public CompositeSubscriptionCondition(JSONObject json) throws JSONException {
        JSONArray conditionsJson = json.getJSONArray("conditions");
        if (conditionsJson != null) {
            for (int i = 0; i < conditionsJson.length(); i++) {
                // Children are parsed recursively, keeping array order; a child of unknown type is
                // skipped.
                SubscriptionCondition condition = SubscriptionCondition.fromJson(conditionsJson.getJSONObject(i));
                if (condition != null) {
                    conditions.add(condition);
                }
            }
        }
    }

    @Override
    public ArrayList<SubscriptionCondition> getConditions() {
        return conditions;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        JSONArray conditionsJson = new JSONArray();
        for (SubscriptionCondition condition : conditions) {
            conditionsJson.put(condition.toJson());
        }
        json.put("conditions", conditionsJson);
    }
}
