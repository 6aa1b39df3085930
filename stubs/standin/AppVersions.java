/*
 * Stand-in for the app's backend (see StandInServer): its version check. It answers from the app
 * releases it ships (stubs/standin/app_versions.json: each release's version code, whether it is
 * required, its text, whether that version keeps its background check) for the version the app
 * sends: "MUST UPDATE" with the text of the newest required release newer than it, else "MAY UPDATE"
 * with the newest release's text when there is a newer one, else "UP TO DATE"; the flag tells the
 * sent version whether to stop its background check.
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
            JsonObject own = null, latest = null, required = null;
            for (JsonElement e : releases) {
                JsonObject release = e.getAsJsonObject();
                int v = release.get("version").getAsInt();
                if (v == version) own = release;
                if (v > version) {
                    latest = release;
                    if (release.has("required") && release.get("required").getAsBoolean()) required = release;
                }
            }
            if (own == null) {
                return StandInServer.Reply.json(400, "{\"error\":\"unknown app version " + version + "\"}");
            }
            JsonObject flag = new JsonObject();
            flag.addProperty("stop-background-check", !own.get("backgroundCheck").getAsBoolean());
            JsonObject reply = new JsonObject();
            JsonObject deciding = required != null ? required : latest;
            reply.addProperty("Action", latest == null ? "UP TO DATE" : required != null ? "MUST UPDATE" : "MAY UPDATE");
            reply.addProperty("Description", deciding == null ? "" : deciding.get("description").getAsString());
            reply.add("flag", flag);
            return StandInServer.Reply.json(reply);
        });
    }
}
