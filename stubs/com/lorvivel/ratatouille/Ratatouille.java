/*
 * Stand-in for the Ratatouille event-detection engine (the maker's native library, not served).
 * It keeps the latest data of each channel, starts from the snapshot it is given and hands a new
 * one to the callback after each update, reports its state, and reports an event when a channel's
 * new data meets a rule of its RatatouilleConfig that the channel's previous data did not meet (or
 * met with another value or node). Channels that rules read and that have no data, or data older
 * than maxAgeSeconds, are asked for (and an exact location, for the Location channel), at most once
 * per maxAgeSeconds each.
 */
package com.lorvivel.ratatouille;

import android.location.Location;

import com.lorvivel.ratatouille.channels.ChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Ratatouille {
    private static final String VERSION = "1.0";

    private final RatatouilleClientCallback callback;
    private final List<RatatouilleConfig.Rule> rules;
    private final long maxAgeMillis;
    /** Per channel: {"received": ms, "data": the channel data's JSON}. */
    private final Map<RatatouilleChannelName, JSONObject> channels = new EnumMap<>(RatatouilleChannelName.class);
    private final Map<RatatouilleChannelName, Long> requested = new EnumMap<>(RatatouilleChannelName.class);
    private boolean shutDown;

    public Ratatouille(RatatouilleClientCallback callback, RatatouilleConfig config, RatatouillePersistence persistence) {
        this.callback = callback;
        rules = config != null ? config.rules : Collections.<RatatouilleConfig.Rule>emptyList();
        maxAgeMillis = (config != null ? config.maxAgeSeconds : 900) * 1000;
        JSONObject saved = persistence != null && persistence.toJson() != null
                ? persistence.toJson().optJSONObject("channels") : null;
        if (saved != null) {
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    channels.put(RatatouilleChannelName.valueOf(key), saved.getJSONObject(key));
                } catch (IllegalArgumentException | JSONException e) {
                    // a channel this engine doesn't know is dropped
                }
            }
        }
        callback.logMessage("version " + VERSION + ", " + rules.size() + " rules, "
                + channels.size() + " channels restored");
    }

    public String getVersion() {
        return VERSION;
    }

    /** Updates after this are ignored; no callback is made, the host may be gone already. */
    public synchronized void shutdown() {
        shutDown = true;
    }

    /** extra: not read (RatatouilleTracker passes null). */
    public synchronized void updateChannelData(RatatouilleChannelName channel, ChannelData data, Object extra) {
        if (shutDown || channel == null || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject previous = channels.get(channel);
        JSONObject previousData = previous != null ? previous.optJSONObject("data") : null;
        JSONObject current = data.toJson();
        JSONObject entry = new JSONObject();
        put(entry, "received", now);
        put(entry, "data", current);
        channels.put(channel, entry);

        List<RatatouilleEvent> events = new ArrayList<>();
        JSONArray codes = new JSONArray();
        for (RatatouilleConfig.Rule rule : rules) {
            if (rule.channel != channel) {
                continue;
            }
            Map<String, Object> metadata = new HashMap<>();
            String match = match(rule, current, metadata);
            if (match != null && (previousData == null || !match.equals(match(rule, previousData, new HashMap<String, Object>())))) {
                events.add(new RatatouilleEvent(rule.event, rule.name, rule.confidence, now / 1000, metadata));
                codes.put(rule.event);
            }
        }

        JSONObject snapshot = new JSONObject();
        put(snapshot, "version", VERSION);
        put(snapshot, "timestamp", now / 1000);
        JSONObject held = new JSONObject();
        for (Map.Entry<RatatouilleChannelName, JSONObject> e : channels.entrySet()) {
            put(held, e.getKey().name(), e.getValue());
        }
        put(snapshot, "channels", held);
        callback.persist(new RatatouillePersistence(snapshot));

        JSONObject state = new JSONObject();
        put(state, "channel", channel.name());
        put(state, "events", codes);
        put(state, "channels", held.names());
        callback.notifyStateChanged(new RatatouilleResult(state));

        for (RatatouilleEvent event : events) {
            callback.notifyEvent(event);
        }
        requestStaleChannels(now);
    }

    private void requestStaleChannels(long now) {
        List<String> names = new ArrayList<>();
        for (RatatouilleConfig.Rule rule : rules) {
            JSONObject entry = channels.get(rule.channel);
            Long asked = requested.get(rule.channel);
            if ((entry == null || now - entry.optLong("received") > maxAgeMillis)
                    && (asked == null || now - asked > maxAgeMillis)) {
                requested.put(rule.channel, now);
                names.add(rule.channel.name());
            }
        }
        if (!names.isEmpty()) {
            callback.requestChannels(names.toArray(new String[0]));
            if (names.contains(RatatouilleChannelName.Location.name())) {
                callback.requestGetExactLocation();
            }
        }
    }

    /**
     * @return what in data meets the rule (the value, or the node id for "within"), null if nothing
     * does; the event's metadata goes into metadata.
     */
    private String match(RatatouilleConfig.Rule rule, JSONObject data, Map<String, Object> metadata) {
        if ("within".equals(rule.op)) {
            Node node = nearestPlace(data, ((Number) rule.value).doubleValue());
            if (node == null) {
                return null;
            }
            JSONObject location = new JSONObject();
            put(location, "lat", node.getLatitude());
            put(location, "lon", node.getLongitude());
            JSONObject to = new JSONObject();
            put(to, "nodeId", node.getNodeId());
            put(to, "nodeName", node.getName());
            put(to, "location", location);
            metadata.put("to", to);
            return node.getNodeId();
        }
        List<Object> values = new ArrayList<>();
        collect(data, rule.path, 0, values);
        for (Object value : values) {
            if (compare(value, rule.op, rule.value)) {
                metadata.put(rule.path[rule.path.length - 1], String.valueOf(value));
                return String.valueOf(value);
            }
        }
        return null;
    }

    private Node nearestPlace(JSONObject location, double metres) {
        Node[] nodes = callback.getNodes();
        Node nearest = null;
        float[] distance = new float[1];
        double best = metres;
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            Node node = nodes[i];
            if (node == null || node.getNodeId() == null || !"location".equalsIgnoreCase(node.getNodeType())) {
                continue;
            }
            Location.distanceBetween(location.optDouble("latitude"), location.optDouble("longitude"),
                    node.getLatitude(), node.getLongitude(), distance);
            if (distance[0] <= best) {
                best = distance[0];
                nearest = node;
            }
        }
        return nearest;
    }

    private static void collect(Object node, String[] path, int index, List<Object> out) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collect(array.opt(i), path, index, out);
            }
        } else if (index == path.length) {
            if (node != null && node != JSONObject.NULL) {
                out.add(node);
            }
        } else if (node instanceof JSONObject) {
            collect(((JSONObject) node).opt(path[index]), path, index + 1, out);
        }
    }

    private static boolean compare(Object actual, String op, Object expected) {
        int order;
        if (actual instanceof Number && expected instanceof Number) {
            order = Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        } else if ("==".equals(op) || "!=".equals(op)) {
            order = String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected)) ? 0 : 1;
        } else {
            return false;
        }
        switch (op) {
            case "==": return order == 0;
            case "!=": return order != 0;
            case "<": return order < 0;
            case "<=": return order <= 0;
            case ">": return order > 0;
            default: return order >= 0;
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // NaN or infinite numbers are left out
        }
    }
}
