/*
 * Stand-in for the SDK's server (see StandInServer): its reads (nodes, labels, devices, event
 * definitions, subscriptions, capabilities, authorized apps, version check) answer from what it holds,
 * which starts as the data shipped in stubs/standin/sdk_server_data.json; its writes (node labels,
 * event subscriptions, push registrations, posted events) change what it holds; the collected data the SDK uploads
 * (channels and the logging paths) is kept per path. Every request needs a bearer token.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkBackend {
    /** What the server holds: the shipped data, then what the SDK changed. */
    public static JsonObject data;
    /** Each body the SDK posted to an upload path ("/api/channels", "/api/logging/..."), by path. */
    public static final Map<String, List<JsonObject>> POSTED = new ConcurrentHashMap<>();

    /** Starts over from the shipped data, with nothing posted. */
    public static synchronized void load() {
        try (Reader in = new FileReader("stubs/standin/sdk_server_data.json")) {
            data = new Gson().fromJson(in, JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException("SDK stand-in data: " + e, e);
        }
        POSTED.clear();
    }

    static void install(StandInServer server) {
        load();
        server.route("/api/nodes/", signedIn(SdkBackend::nodes));
        server.route("/api/labels", signedIn(request -> answer("labels", held("labels"))));
        server.route("/api/devices.json", signedIn(request -> answer("devices", held("devices"))));
        server.route("/api/event_definitions/", signedIn(request -> answer("items", held("event_definitions"))));
        server.route("/api/subscriptions", signedIn(SdkBackend::subscriptions));
        server.route("/api/users/authorized_applications", signedIn(request -> answer("items", held("authorized_applications"))));
        server.route("/api/users/register_device", signedIn(SdkBackend::registerDevice));
        server.route("/api/validate", signedIn(SdkBackend::validate));
        server.route("/v1/capabilities", signedIn(SdkBackend::capabilities));
        server.route("/v1/subscriptions", signedIn(SdkBackend::eventSubscriptions));
        server.route("/api/channels", signedIn(SdkBackend::upload));
        server.route("/api/logging/", signedIn(SdkBackend::upload));
        server.route("/api/events", signedIn(SdkBackend::events));
    }

    static StandInServer.Endpoint signedIn(StandInServer.Endpoint endpoint) {
        return request -> {
            String auth = request.header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                return StandInServer.Reply.json(401, "{\"status\":\"failure\",\"error\":\"not signed in\"}");
            }
            synchronized (SdkBackend.class) {
                return endpoint.handle(request);
            }
        };
    }

    private static JsonArray held(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    static StandInServer.Reply answer(String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add(key, value);
        return StandInServer.Reply.json(reply);
    }

    static StandInServer.Reply status(int code, String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return StandInServer.Reply.json(code, reply);
    }

    static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equals(value)) {
                return object;
            }
        }
        return null;
    }

    /** GET /api/nodes/; POST /api/nodes/{id}/labels {"ids"}; DELETE /api/nodes/{id}/labels?ids[]=... */
    private static StandInServer.Reply nodes(StandInServer.Request request) {
        String[] parts = request.path.substring("/api/nodes/".length()).split("/");
        if (parts.length == 1 && parts[0].isEmpty() && request.method.equals("GET")) {
            return answer("nodes", held("nodes"));
        }
        JsonObject node = find(held("nodes"), "lorvivelId", parts[0]);
        if (node == null || parts.length != 2 || !parts[1].equals("labels")) {
            return status(404, "failure");
        }
        JsonArray labels = node.getAsJsonArray("labels");
        if (request.method.equals("POST")) {
            for (JsonElement id : new Gson().fromJson(request.text(), JsonObject.class).getAsJsonArray("ids")) {
                JsonObject label = label(held("labels"), id.getAsString());
                if (label == null) {
                    return status(404, "failure");
                }
                if (label(labels, id.getAsString()) == null) {
                    labels.add(label.deepCopy());
                }
            }
        } else if (request.method.equals("DELETE")) {
            String ids = request.query.get("ids[]");
            List<String> remove = ids == null ? new ArrayList<String>() : Arrays.asList(ids.split(","));
            for (Iterator<JsonElement> it = labels.iterator(); it.hasNext(); ) {
                JsonObject label = it.next().getAsJsonObject();
                if (remove.contains(label.get("lorvivelId").getAsString()) || remove.contains(label.get("value").getAsString())) {
                    it.remove();
                }
            }
        }
        return answer("node", node);
    }

    /** A label by its id or its value. */
    private static JsonObject label(JsonArray labels, String id) {
        JsonObject label = find(labels, "lorvivelId", id);
        return label != null ? label : find(labels, "value", id);
    }

    /** GET /api/subscriptions?direction=out|in: the user's subscriptions of that direction. */
    private static StandInServer.Reply subscriptions(StandInServer.Request request) {
        String direction = request.query.get("direction");
        JsonArray items = new JsonArray();
        for (JsonElement item : held("subscriptions")) {
            if (item.getAsJsonObject().get("direction").getAsString().equalsIgnoreCase(direction)) {
                items.add(item);
            }
        }
        return answer("items", items);
    }

    /** PUT ?device_type&device_identifier&registration_code&application: one registration a device. */
    private static StandInServer.Reply registerDevice(StandInServer.Request request) {
        String device = request.query.get("device_identifier");
        String code = request.query.get("registration_code");
        if (!request.method.equals("PUT") || device == null || code == null || code.isEmpty()) {
            return status(400, "failure");
        }
        JsonObject registration = find(held("registered_devices"), "device_identifier", device);
        if (registration == null) {
            registration = new JsonObject();
            held("registered_devices").add(registration);
        }
        for (Map.Entry<String, String> e : request.query.entrySet()) {
            registration.addProperty(e.getKey(), e.getValue());
        }
        return status(200, "success");
    }

    /** GET ?version=N&platform=android: a version below the minimum the server holds fails. */
    private static StandInServer.Reply validate(StandInServer.Request request) {
        int minimum = data.get("minimumVersion").getAsInt();
        if (Integer.parseInt(request.query.get("version")) >= minimum) {
            return status(200, "success");
        }
        JsonObject error = new JsonObject();
        error.addProperty("minimumVersion", minimum);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "failure");
        reply.add("errors", errors);
        return StandInServer.Reply.json(reply);
    }

    /** GET ?pageSize=N: the first page of capabilities. */
    private static StandInServer.Reply capabilities(StandInServer.Request request) {
        int pageSize = request.query.containsKey("pageSize") ? Integer.parseInt(request.query.get("pageSize")) : Integer.MAX_VALUE;
        JsonArray items = new JsonArray();
        for (JsonElement item : held("capabilities")) {
            if (items.size() < pageSize) {
                items.add(item);
            }
        }
        return answer("items", items);
    }

    /** POST {"event_name","method","identifier"}; DELETE /v1/subscriptions/{identifier}; GET lists. */
    private static StandInServer.Reply eventSubscriptions(StandInServer.Request request) {
        JsonArray held = held("event_subscriptions");
        if (request.method.equals("POST")) {
            JsonObject subscription = new Gson().fromJson(request.text(), JsonObject.class);
            if (subscription == null || !subscription.has("event_name") || !subscription.has("identifier")
                    || find(held("event_definitions"), "name", subscription.get("event_name").getAsString()) == null) {
                return status(400, "failure");
            }
            if (find(held, "identifier", subscription.get("identifier").getAsString()) != null) {
                return status(409, "failure");
            }
            held.add(subscription);
            return status(201, "success");
        }
        if (request.method.equals("DELETE")) {
            JsonObject subscription = find(held, "identifier", request.path.substring("/v1/subscriptions/".length()));
            if (subscription == null) {
                return status(404, "failure");
            }
            held.remove(subscription);
            return status(200, "success");
        }
        return answer("items", held);
    }

    /** POST {"name","timestamp",...}: an event of a definition the server holds is kept under "events". */
    private static StandInServer.Reply events(StandInServer.Request request) {
        JsonObject event = new Gson().fromJson(request.text(), JsonObject.class);
        if (!request.method.equals("POST") || event == null || !event.has("timestamp") || !event.has("name")
                || find(held("event_definitions"), "name", event.get("name").getAsString()) == null) {
            return status(400, "failure");
        }
        held("events").add(event);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.addProperty("status_code", 201);
        return StandInServer.Reply.json(201, reply);
    }

    /** POST of collected data: kept under its path; an empty body is refused. */
    private static StandInServer.Reply upload(StandInServer.Request request) {
        JsonObject body = new Gson().fromJson(request.text(), JsonObject.class);
        if (!request.method.equals("POST") || body == null || body.size() == 0) {
            return status(400, "failure");
        }
        POSTED.computeIfAbsent(request.path, path -> new ArrayList<JsonObject>()).add(body);
        return status(200, "success");
    }
}
