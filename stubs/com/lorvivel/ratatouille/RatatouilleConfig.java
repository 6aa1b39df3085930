/*
 * Stand-in for the Ratatouille engine's configuration (the maker's native library, not served),
 * read from the rat_config.json asset:
 *   {"maxAgeSeconds": 900,
 *    "rules": [{"channel": "Charger", "field": "charging", "op": "==", "value": true,
 *               "event": "E0101", "name": "chargerConnected", "confidence": 1.0}, ...]}
 * channel: a RatatouilleChannelName. field: a key of the channel's data JSON, dotted for nested
 * keys; through an array any element counts. op: == != < <= > >= (numbers compare as numbers,
 * anything else as case-insensitive text, == and != only), or "within" for the Location channel:
 * within value metres of a "location" node. maxAgeSeconds: data older than this is asked for again.
 * A rule that lacks a known channel, op or event is left out.
 */
package com.lorvivel.ratatouille;

import com.lorvivel.ratatouille.channels.RatatouilleChannelName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RatatouilleConfig {
    static final List<String> OPS = Arrays.asList("==", "!=", "<", "<=", ">", ">=", "within");

    final long maxAgeSeconds;
    final List<Rule> rules = new ArrayList<>();

    public RatatouilleConfig(JSONObject json) {
        maxAgeSeconds = json.optLong("maxAgeSeconds", 900);
        JSONArray items = json.optJSONArray("rules");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Rule rule = item != null ? Rule.fromJson(item) : null;
            if (rule != null) {
                rules.add(rule);
            }
        }
    }

    static class Rule {
        RatatouilleChannelName channel;
        String[] path;
        String op;
        Object value;
        String event;
        String name;
        double confidence;

        static Rule fromJson(JSONObject json) {
            Rule rule = new Rule();
            try {
                rule.channel = RatatouilleChannelName.valueOf(json.optString("channel"));
            } catch (IllegalArgumentException e) {
                return null;
            }
            rule.op = json.optString("op");
            rule.value = json.opt("value");
            rule.event = json.optString("event", null);
            String field = json.optString("field", null);
            boolean within = "within".equals(rule.op);
            if (!OPS.contains(rule.op) || rule.value == null || rule.event == null
                    || (within ? rule.channel != RatatouilleChannelName.Location || !(rule.value instanceof Number)
                               : field == null)) {
                return null;
            }
            rule.path = field != null ? field.split("\\.") : null;
            rule.name = json.optString("name", rule.event);
            rule.confidence = json.optDouble("confidence", 1.0);
            return rule;
        }
    }
}
