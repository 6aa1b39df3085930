/*
 * Stand-in for the SDK server's reads and writes that a host app makes through LorvivelApiClient
 * (see StandInServer): the user's details, situations, daily summaries and sleeps, shipped in
 * stubs/standin/client_server_data.json, answered for the signed-in user or by the asked time or
 * range; feedback on events, kept; new place and device nodes, added to the nodes SdkBackend
 * holds; an app's authorization, dropped from the authorized applications SdkBackend holds. Every
 * request needs a bearer token.
 */
package standin;

import static standin.SdkBackend.answer;
import static standin.SdkBackend.find;
import static standin.SdkBackend.signedIn;
import static standin.SdkBackend.status;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.Reader;

public final class ClientBackend {
    /** What the server holds for these paths: the shipped data, then what was posted. */
    public static JsonObject data;
    private static int nextNode;

    /** Starts over from the shipped data. */
    public static synchronized void load() {
        try (Reader in = new FileReader("stubs/standin/client_server_data.json")) {
            data = new Gson().fromJson(in, JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException("client stand-in data: " + e, e);
        }
    }

    static void install(StandInServer server) {
        load();
        server.route("/api/users/me", signedIn(ClientBackend::me));
        server.route("/api/situation", signedIn(ClientBackend::situation));
        server.route("/api/insights/daily_summary", signedIn(ClientBackend::dailySummary));
        server.route("/api/insights/sleep", signedIn(ClientBackend::sleeps));
        server.route("/api/events/", signedIn(ClientBackend::feedback));
        server.route("/api/nodes/create", signedIn(ClientBackend::createNode));
        server.route("/api/users/authorized_applications/", signedIn(ClientBackend::revoke));
    }

    /**
     * GET: the user the bearer token belongs to (see SdkAuthBackend.USERS); the shipped user's details
     * for the user of its phone number.
     */
    private static StandInServer.Reply me(StandInServer.Request request) {
        JsonObject user = SdkAuthBackend.USERS.get(request.header("Authorization").substring("Bearer ".length()));
        if (user == null) {
            return status(401, "failure");
        }
        JsonObject shipped = data.getAsJsonObject("user");
        return answer("user", shipped.get("phone").equals(user.get("phone")) ? shipped : user);
    }

    /** GET ?timestamp=S: the situation whose [from, to) holds that time. */
    private static StandInServer.Reply situation(StandInServer.Request request) {
        long time = Long.parseLong(request.query.get("timestamp"));
        for (JsonElement item : data.getAsJsonArray("situations")) {
            JsonObject situation = item.getAsJsonObject();
            if (situation.get("from").getAsLong() <= time && time < situation.get("to").getAsLong()) {
                return answer("situation", situation);
            }
        }
        return status(404, "failure");
    }

    /** GET ?date=yyyy-MM-dd: that day's summary. */
    private static StandInServer.Reply dailySummary(StandInServer.Request request) {
        for (JsonElement item : data.getAsJsonArray("daily_summaries")) {
            if (item.getAsJsonObject().get("date").getAsString().equals(request.query.get("date"))) {
                return answer("summary", item);
            }
        }
        return status(404, "failure");
    }

    /** GET ?from=S&to=S: the sleeps that began in that range. */
    private static StandInServer.Reply sleeps(StandInServer.Request request) {
        long from = Long.parseLong(request.query.get("from"));
        long to = Long.parseLong(request.query.get("to"));
        JsonArray items = new JsonArray();
        for (JsonElement item : data.getAsJsonArray("sleeps")) {
            long start = item.getAsJsonObject().get("start").getAsLong();
            if (from <= start && start <= to) {
                items.add(item);
            }
        }
        return answer("items", items);
    }

    /** POST /api/events/{lorvivelId}/feedback {"feedback"}: kept with the event's id. */
    private static StandInServer.Reply feedback(StandInServer.Request request) {
        String[] parts = request.path.substring("/api/events/".length()).split("/");
        JsonObject body = new Gson().fromJson(request.text(), JsonObject.class);
        if (!request.method.equals("POST") || parts.length != 2 || !parts[1].equals("feedback") || body == null || !body.has("feedback")) {
            return status(400, "failure");
        }
        body.addProperty("lorvivelId", parts[0]);
        data.getAsJsonArray("event_feedback").add(body);
        return status(200, "success");
    }

    /**
     * POST {"name", "nodeType", "label"?, "latitude"?, "longitude"?, ...}: a new node of the user's
     * with the held label of that value; an unknown label is refused.
     */
    private static StandInServer.Reply createNode(StandInServer.Request request) {
        JsonObject node = new Gson().fromJson(request.text(), JsonObject.class);
        if (!request.method.equals("POST") || node == null || !node.has("name") || !node.has("nodeType")) {
            return status(400, "failure");
        }
        JsonArray labels = new JsonArray();
        if (node.has("label")) {
            JsonObject label = find(SdkBackend.data.getAsJsonArray("labels"), "value", node.remove("label").getAsString());
            if (label == null) {
                return status(404, "failure");
            }
            labels.add(label.deepCopy());
        }
        node.add("labels", labels);
        node.addProperty("lorvivelId", "node-new-" + ++nextNode);
        node.addProperty("nodeCategory", node.get("nodeType").getAsString());
        SdkBackend.data.getAsJsonArray("nodes").add(node);
        JsonArray nodes = new JsonArray();
        nodes.add(node);
        return answer("nodes", nodes);
    }

    /** DELETE /api/users/authorized_applications/{appId}: the user no longer authorizes the app. */
    private static StandInServer.Reply revoke(StandInServer.Request request) {
        JsonArray apps = SdkBackend.data.getAsJsonArray("authorized_applications");
        JsonObject app = find(apps, "appId", request.path.substring("/api/users/authorized_applications/".length()));
        if (!request.method.equals("DELETE") || app == null) {
            return status(404, "failure");
        }
        apps.remove(app);
        return status(200, "success");
    }
}
