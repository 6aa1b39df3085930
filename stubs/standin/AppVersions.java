/*
 * Stand-in for the app's backend (see StandInServer): its version check. It answers from the app
 * releases it ships (stubs/standin/app_versions.json: each release's version code, whether it is
 * required, its text, whether that version keeps its background check) for the version the app
 * sends: "MUST UPDATE" when a newer release is required, "MAY UPDATE" when there is a newer one,
 * else "UP TO DATE"; the flag tells the sent version whether to stop its background check.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.Reader;

public final class AppVersions {
    static void install(StandInServer server) {
        server.route("/api/version/checkAppVersion", request -> {
            JsonArray releases;
            try (Reader in = new FileReader("stubs/standin/app_versions.json")) {
                releases = new Gson().fromJson(in, JsonObject.class).getAsJsonArray("releases");
            }
            JsonObject sent = new Gson().fromJson(request.text(), JsonObject.class);
            int version = sent == null || !sent.has("appVersion") ? -1 : sent.get("appVersion").getAsInt();
            JsonObject own = null, latest = null;
            boolean required = false;
            for (JsonElement e : releases) {
                JsonObject release = e.getAsJsonObject();
                int v = release.get("version").getAsInt();
                if (v == version) own = release;
                if (v > version) {
                    latest = release;
                    required |= release.has("required") && release.get("required").getAsBoolean();
                }
            }
            if (own == null) {
                return StandInServer.Reply.json(400, "{\"error\":\"unknown app version " + version + "\"}");
            }
            JsonObject flag = new JsonObject();
            flag.addProperty("stop-background-check", !own.get("backgroundCheck").getAsBoolean());
            JsonObject reply = new JsonObject();
            reply.addProperty("Action", latest == null ? "UP TO DATE" : required ? "MUST UPDATE" : "MAY UPDATE");
            reply.addProperty("Description", latest == null ? "" : latest.get("description").getAsString());
            reply.add("flag", flag);
            return StandInServer.Reply.json(reply);
        });
    }
}
